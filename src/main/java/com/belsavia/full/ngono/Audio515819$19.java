/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belsavia.full.ngono;

	final class Audio515819$19 implements java.lang.Runnable {
		final Audio515819 this$0;
		
		Audio515819$19(Audio515819 audio) {
			this.this$0 = audio;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			android.widget.Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
		}
	}
