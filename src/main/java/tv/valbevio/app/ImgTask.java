package tv.valbevio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

public final class ImgTask implements Runnable {
	public final int id;
	public final Object first;
	public final Object second;
	public final Object third;

	public ImgTask(Object first, Object second, Object third, int id) {
		this.id = id;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Builds an id 1 task. The code goes in first and the account in second, which is the order
	 * case 1 casts them back.
	 */
	public ImgTask(Qr account, String code, String message) {
		id = 1;
		first = code;
		second = account;
		third = message;
	}

	@Override
	public final void run() {
		Object o1 = first;
		Object o2 = second;
		Object o3 = third;
		switch (id) {
			case 0 -> {
				String uri = (String) o1;
				ImageView imageView = (ImageView) o2;
				Bitmap bitmap = (Bitmap) o3;
				// Only apply the bitmap if the view has not been rebound to another uri meanwhile
				if (uri.equals(imageView.getTag(R.id.img_uri))) {
					// Low-RAM devices and views not on screen get the bitmap directly, with no
					// fade.
					if (App.lowRam || !imageView.isShown()) {
						imageView.setImageBitmap(bitmap);
					} else {
						BitmapDrawable newImg = new BitmapDrawable(imageView.getResources(), bitmap);
						// Fades from a transparent color to the new image over 180 ms. Cross-fade
						// also fades out the first layer.
						TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(0), newImg});
						transition.setCrossFadeEnabled(true);
						imageView.setImageDrawable(transition);
						transition.startTransition(180);
					}
				}
			}
			// Reports the failure with status 401, passing the code and the message.
			case 1 -> ((Qr) o2).fail(401, (String) o1, (String) o3);
			default -> Qr.downloadUpdate((Activity) o1, (Updater$Info) o2, (ProgressDialog) o3);
		}
	}
}
