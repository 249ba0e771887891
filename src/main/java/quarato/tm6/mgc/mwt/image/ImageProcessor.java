package quarato.tm6.mgc.mwt.image;

import quarato.tm6.mgc.mwt.color.RGB;

import javax.microedition.lcdui.Image;

/**
 * useful image processing methods
 * this class use Image class with using RGB image data.
 * so this gather no data from global memory.(and system callings).(created images are returned)
 *  
 */
public class ImageProcessor
{

	/**
	 * Scale given image data into with the size which is given
	 * 
	 * @param image
	 *            image data is here
	 * @param nw
	 *            new width for scaled image
	 * @param nh
	 *            new height for scaled image
	 * @return scaled image, or null if there is not enough memory
	 * @throws IllegalArgumentException
	 *             image must be maded already if param(image) is null.(also image data must be valid data)
	 */
	public static Image scale(Image image, int nw, int nh)
	{
		// Null or empty images and non-positive target sizes are rejected before any allocation.
		if (image == null || image.getWidth() == 0 || image.getHeight() == 0 || nw <= 0 || nh <= 0)
			throw new IllegalArgumentException();

		/* for no memory exception */
		try
		{
			// (covariance)indicate location of argb_old array[row][col]
			final int cw = image.getWidth();
			final int ch = image.getHeight();

			// (contravariance)indicate location of argb_new array[row][col]
			int nr, nc; // (new offset col and row)
			int c_col, c_row; // corresponding col and row of original data
			int l_col; // left If edge
			int r_col; // right If edge
			int t_row; // top If edge
			int b_row; // bottom If edge
			int l_rgb, r_rgb, t_rgb, b_rgb, c_rgb; // for computation
			int lt_rgb, rt_rgb, lb_rgb, rb_rgb;// for computation

			// Both buffers are allocated inside the try, so running out of memory here returns
			// null instead of throwing.
			final int[] c_argb = new int[cw * ch];
			final int[] n_argb = new int[nw * nh];
			int n_a, n_r, n_g, n_b;
			// A ratio above 1 means shrinking. With 100 to 50 it is 2.0, so new column 10 samples
			// source column 20.
			final double scale_x = (double) cw / nw; // to calculate corresponding location of new pixel to original 
			final double scale_y = (double) ch / nh; // to calculate corresponding location of new pixel to original 

			image.getRGB(c_argb, 0, cw, 0, 0, cw, ch); // read original Image(to get original data)

			// scan new rgb data
			for (nr = 0; nr < nh; nr++)
			{
				for (nc = 0; nc < nw; nc++)
				{
					// get corresponding location of original rgb data
					// to new rgb data for reference.
					// it may be appeared when using ideal scale size(like three, two)
					// but if it is resized data, it may have wrong edge data at below.
					// so i truncated data size.
					c_col = Math.min((int) (nc * scale_x), cw - 1);
					c_row = Math.min((int) (nr * scale_y), ch - 1);

					// for Trapezoidal Rule for getting more accurate average values
					//  compute left, right, top and bottom value of current location of original data
					l_col = Math.max(0, c_col - 1);
					r_col = Math.min(cw - 1, c_col + 1);
					t_row = Math.max(0, c_row - 1);
					b_row = Math.min(ch - 1, c_row + 1);

					// get nine positions(center, left, right, top, bottom, left-top, right-top, left-bottom, right-bottom) of original rgb data
					// reference data for getting averaged data
					c_rgb = c_argb[(c_row * cw) + c_col];
					l_rgb = c_argb[(c_row * cw) + l_col];
					r_rgb = c_argb[(c_row * cw) + r_col];
					t_rgb = c_argb[t_row * cw + c_col];
					b_rgb = c_argb[b_row * cw + c_col];
					lt_rgb = c_argb[t_row * cw + l_col];
					rt_rgb = c_argb[t_row * cw + r_col];
					lb_rgb = c_argb[b_row * cw + l_col];
					rb_rgb = c_argb[b_row * cw + r_col];

					// Trapezoidal Rule(  * 1 / 1.75 )
					n_a = (c_rgb >>> 24) & 0xFF;
					n_r = (c_rgb >>> 16) & 0xFF;
					n_g = (c_rgb >>> 8) & 0xFF;
					n_b = (c_rgb >>> 0) & 0xFF;
					n_a += (((l_rgb >>> 24) & 0xFF) + ((r_rgb >>> 24) & 0xFF) + ((t_rgb >>> 24) & 0xFF) + ((b_rgb >>> 24) & 0xFF)) >> 3; // cross(vertically + horizontally)
					n_r += (((l_rgb >>> 16) & 0xFF) + ((r_rgb >>> 16) & 0xFF) + ((t_rgb >>> 16) & 0xFF) + ((b_rgb >>> 16) & 0xFF)) >> 3; // cross(vertically + horizontally)
					n_g += (((l_rgb >>> 8) & 0xFF) + ((r_rgb >>> 8) & 0xFF) + ((t_rgb >>> 8) & 0xFF) + ((b_rgb >>> 8) & 0xFF)) >> 3; // cross(vertically + horizontally)
					n_b += (((l_rgb >>> 0) & 0xFF) + ((r_rgb >>> 0) & 0xFF) + ((t_rgb >>> 0) & 0xFF) + ((b_rgb >>> 0) & 0xFF)) >> 3; // cross(vertically + horizontally)
					n_a += (((lt_rgb >>> 24) & 0xFF) + ((rt_rgb >>> 24) & 0xFF) + ((lb_rgb >>> 24) & 0xFF) + ((rb_rgb >>> 24) & 0xFF)) >> 4; // diagonal corner
					n_r += (((lt_rgb >>> 16) & 0xFF) + ((rt_rgb >>> 16) & 0xFF) + ((lb_rgb >>> 16) & 0xFF) + ((rb_rgb >>> 16) & 0xFF)) >> 4; // diagonal corner
					n_g += (((lt_rgb >>> 8) & 0xFF) + ((rt_rgb >>> 8) & 0xFF) + ((lb_rgb >>> 8) & 0xFF) + ((rb_rgb >>> 8) & 0xFF)) >> 4; // diagonal corner 
					n_b += (((lt_rgb >>> 0) & 0xFF) + ((rt_rgb >>> 0) & 0xFF) + ((lb_rgb >>> 0) & 0xFF) + ((rb_rgb >>> 0) & 0xFF)) >> 4; // diagonal corner
					// The shifts truncate, so results can fall slightly below the exact average.
					// The min keeps each channel in 0..255.
					n_a = Math.min(0xFF, (int) (n_a / 1.75));
					n_r = Math.min(0xFF, (int) (n_r / 1.75));
					n_g = Math.min(0xFF, (int) (n_g / 1.75));
					n_b = Math.min(0xFF, (int) (n_b / 1.75));

					// store average color-data on new rgb data array
					n_argb[(nr * nw) + nc] = (n_a << 24) | (n_r << 16) | (n_g << 8) | (n_b << 0);
				}
			}
			// Alpha processing is on, so the averaged alpha is kept.
			return Image.createRGBImage(n_argb, nw, nh, true);
		}
		catch (OutOfMemoryError e)
		{}
		// Reached only after an OutOfMemoryError.
		return null;
	}

	/**
	 * image data is converted to grayscale.
	 */
	public static Image grayscale(Image image)
	{
		// Any failure returns the input unchanged. A null image throws NullPointerException inside
		// the try, which is caught, so null is returned.
		Image result = image;
		/* for no memory exception */
		try
		{
			int[] rgb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

			for (int i = 0; i < rgb.length; i++)
			{
				// Each pixel keeps its own alpha.
				rgb[i] = RGB.grayscale(rgb[i]);
			}
			result = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
		}
		catch (Exception e)
		{}
		catch (OutOfMemoryError e)
		{}
		return result;
	}
}
