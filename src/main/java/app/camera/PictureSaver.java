/*
 * Writes the bytes of a taken picture to the given stream and then closes it even on failure, so
 * each instance serves a single picture.
 */
package app.camera;

import android.hardware.Camera;

import java.io.OutputStream;

public class PictureSaver implements Camera.PictureCallback{
	
	public OutputStream output;
	
	public PictureSaver(OutputStream output) {
		this.output = output;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			output.write(data);
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

}
