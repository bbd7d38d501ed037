package com.mivorio.dev794332.app960094;

import android.widget.Toast;

final class Audio614178_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio614178 audio;

  Audio614178_TrackInfoFailureRunnable(Audio614178 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes the metadata dialog and reports the failure in a toast instead of showing track info.
    this.audio.removeDialog(Audio614178.DIALOG_METADATA);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
