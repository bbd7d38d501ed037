/*
 * A Glide module that has Glide prefer ARGB_8888 when decoding bitmaps, keeping the alpha channel,
 * and that registers no extra components.
 */
package com.mivorio.dev794332.app960094;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder gb) {
    gb.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}
