package com.mivorio.dev794332.app960094;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder gb) {
    // ARGB_8888 uses four bytes per pixel, so a 100x100 bitmap takes 40,000 bytes.
    gb.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
