package com.mivorio.dev794332.app960094;

import android.widget.Toast;

final class Audio614178_19
  implements Runnable
{
  final Audio614178 this$0;

  Audio614178_19(Audio614178 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and reports the failure in a toast instead of showing track info.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
