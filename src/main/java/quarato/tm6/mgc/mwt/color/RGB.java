package quarato.tm6.mgc.mwt.color;

/**
 * This product may not be exactly correct..<br>
 * thre are no explain about these method and i think that it will be convinient while coloring <br>
 * this color set has 24 bit color depth.. <br>
 * 
 */
public class RGB
{

	private static final double FACTOR = 0.7;

	/**
	 * Change about any RGB image into BGR image <br>
	 * Image changes when you draw it with setRGB(...) method.<br>
	 * use this fuction instead
	 * 
	 * @param rgb
	 *            (0x00RRGGBB)
	 * @return bgr (0x00BBGGRR)
	 */
	public static int bgr2rgb(int rgb)
	{
		// Swaps the outer two bytes and keeps green. The top byte is always cleared, so 0xFF112233
		// becomes 0x00332211.
		int r = (rgb >> 16) & 0xFF;
		int g = rgb & 0xFF00;
		int b = (rgb << 16) & 0xFF0000;
		return (r | g | b) & 0xFFFFFF;
	}

	/**
	 * Change image as grayscale if use this method<br>
	 * 
	 * @param color
	 *            is RGB value(0xAARRGGBB format)
	 * @return grayscaled color data(0xAARRGGBB format)
	 */
	public static int grayscale(int color)
	{
		//---------------------------------------------
		// Luminance method(detailed)
		//---------------------------------------------
		// gray_r = 0.3 * red
		// gray_g = 0.59 * green
		// gray_b = 0.11 * blue
		//---------------------------------------------
		// Average method(simple)
		//---------------------------------------------
		// gray < - (red + green + blue) / 3

		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color >> 0) & 0xFF;
		// The weights sum to 100, so the result can never pass 255 and the min is only a guard.
		// Pure red 255 gives 30*255/100 = 76.
		int gray = Math.min(0xFF, (30 * r + 59 * g + 11 * b) / 100);
		// The alpha byte of the input is kept as it is.
		return (color & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
	}

	/**
	 * product brighter color(RGB format); the alpha channel is dropped.
	 * 
	 * @param rgb
	 *            color to brighten
	 * @return brighter rgb color
	 */
	public static int brighter(int rgb)
	{
		// Alpha is dropped first, so any color whose RGB part is white comes back as 0x00FFFFFF.
		rgb &= 0x00FFFFFF;

		if (rgb != 0x00FFFFFF)
		{
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = (rgb >> 0) & 0xFF;
			int i = 3;
			// Dividing zero by FACTOR would leave black black, so black jumps straight to
			// 0x030303.
			if (r == 0 && g == 0 && b == 0)
			{
				rgb = ((i << 16) & 0x00FF0000) | ((i << 8) & 0x0000FF00) | ((i << 0) & 0x000000FF);
			}
			else
			{
				// A channel of 1 or 2 would not grow when divided by 0.7 (1/0.7 = 1.43, truncated
				// to 1), so it is raised to 3 first. Zero channels stay zero.
				if (r > 0 && r < i)
					r = i;
				if (g > 0 && g < i)
					g = i;
				if (b > 0 && b < i)
					b = i;

				// Dividing by 0.7 raises each channel about 43% and clamps it at 255: 100 becomes
				// 142, and 200 becomes 285, clamped to 255.
				r = Math.min((int) (r / FACTOR), 255);
				g = Math.min((int) (g / FACTOR), 255);
				b = Math.min((int) (b / FACTOR), 255);

				rgb = ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | ((b << 0) & 0x000000FF);
			}
		}
		return rgb;
	}

	/**
	 * product darker color(RGB format) if use this method;
	 * 
	 * @param rgb
	 *            (same as AARRGGBB if set alpha channel as A)
	 * @return darker rgb color
	 */
	public static int darker(int rgb)
	{
		// Alpha is dropped, and black comes back unchanged.
		rgb &= 0x00FFFFFF;

		if (rgb != 0x00000000)
		{
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = (rgb >> 0) & 0xFF;

			// The result is truncated, so 100 becomes 70 and 1 becomes 0. Repeated calls end at
			// black.
			r = (int) ((double) r * FACTOR);
			g = (int) ((double) g * FACTOR);
			b = (int) ((double) b * FACTOR);

			rgb = ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | ((b << 0) & 0x000000FF);
		}
		return rgb;
	}
}
