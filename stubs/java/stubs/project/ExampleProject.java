/*
 * Stand-in for the control system's authoring tool (a host program, not rebuilt here): writes an
 * example project file in the layout that RtmProjectLoader, the channel classes, Panel.init and
 * the panel components read through ProjectInputStream (little-endian, strings as an int length
 * then the characters).
 */
package stubs.project;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ExampleProject
{
	public static final short VERSION_6021 = 0x1785;
	/** Channel ids of the example: panels, value channels on the runtime node, users. */
	public static final int PANEL_MAIN = 3, PANEL_DETAILS = 2;
	public static final int LEVEL = 10, PUMP = 11, SETPOINT = 12, MODE = 13, CLOCK = 14;
	public static final int OPERATOR = 20, VIEWER = 21;
	/** The runtime node's id in the node table; the console itself is node 0. */
	public static final short NODE = 1;
	/** Attribute every example argument reads and writes. */
	public static final int ATTR_VALUE = 0;

	private static final int[] MASK = { 0x5424, 0x364d, 0x4440, 0x5645, 0x454b, 0x2459 };
	private static final int FLOAT = 11, INT = 5, OUT = 0x80;

	/**
	 * java stubs.project.ExampleProject FILE [NODE_ADDRESS]: the node address is an IPv4 address
	 * (127.0.0.1 when left out) or a DNS name.
	 */
	public static void main(String[] args) throws IOException
	{
		OutputStream out = new FileOutputStream(args[0]);
		out.write(build(args.length > 1 ? args[1] : "127.0.0.1", VERSION_6021, true));
		out.close();
	}

	/**
	 * The example project; version is the version word, and without panels no screen resource is
	 * written.
	 */
	public static byte[] build(String node_address, short version, boolean panels) throws IOException
	{
		Out o = new Out();
		o.le16(version);
		o.le16(0x613);				// professional release
		o.zeros(0xac);
		o.le16(0x20);				// channel name length
		o.le16(4);					// embedded console
		o.zeros(2);
		o.le16(0);					// no block
		o.le16(1);					// project code
		o.zeros(4);
		o.le32(32);					// channel ids 0..31
		o.zeros(12 + 1618);
		o.le16(1);					// base frequence: 1 * 1.0 s
		o.le32(Float.floatToIntBits(1.0f));
		o.zeros(668);
		o.le16(0);					// self node
		o.zeros(4);
		// node table: the runtime node, by IPv4 address or DNS name
		o.le16(NODE);
		o.zeros(8);
		o.le16(-1);
		o.le16(-1);
		o.le16(0);
		o.le16(0);
		byte[] ip = ipv4(node_address);
		if (ip != null)
		{
			o.le16(1);
			o.write(ip);
		}
		else
		{
			o.le16(node_address.length());
			o.write(node_address.getBytes("ISO-8859-1"));
		}
		o.le16(-1);
		o.zeros(44);
		o.le16(-1);					// no reserved block
		o.zeros(24 * 32 * 128);
		o.le16(-1);					// no alarm messages
		o.zeros(2);
		o.le16(0xf001);
		int i = 0;
		if (panels)
		{
			i = panel(o, i, PANEL_MAIN, "Main", 0x100, 100, new int[][] {
				{ LEVEL, FLOAT }, { PUMP, INT | OUT }, { SETPOINT, FLOAT | OUT }, { MODE, INT | OUT }, { CLOCK, INT } });
			i = panel(o, i, PANEL_DETAILS, "Details", 0, 101, new int[][] { { LEVEL, FLOAT }, { PUMP, INT }, { MODE, INT } });
		}
		i = value(o, i, LEVEL, "Level");
		i = value(o, i, PUMP, "Pump");
		i = value(o, i, SETPOINT, "Setpoint");
		i = value(o, i, MODE, "Mode");
		i = value(o, i, CLOCK, "Clock");
		i = user(o, i, OPERATOR, "operator", "1234", 0x000F0000);	// write, exit, stop, start
		i = user(o, i, VIEWER, "viewer", "view", 0x000E0000);		// no write
		o.le32(-1 ^ MASK[i]);
		o.le16(0xf001);
		if (panels)
		{
			resource(o, 100, mainPanel());
			resource(o, 101, detailsPanel());
		}
		o.le16(0xffff);
		return o.toByteArray();
	}

	private static byte[] ipv4(String address)
	{
		String[] parts = address.split("\\.");
		if (parts.length != 4)
			return null;
		byte[] ip = new byte[4];
		try
		{
			for (int i = 0; i < 4; i++)
				ip[i] = (byte) Integer.parseInt(parts[i]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return ip;
	}

	/** Channel header and the common part of ChannelBase; returns the next mask index. */
	private static void channel(Out o, int mask_idx, int id, int type, String name, boolean remote, int subtype, int workflag)
		throws IOException
	{
		o.le32(id ^ MASK[mask_idx]);
		o.le16(type);
		byte[] n = new byte[32];
		System.arraycopy(name.getBytes("ISO-8859-1"), 0, n, 0, name.length());
		o.write(n);
		o.zeros(32 + 40);
		o.write(1);					// frequence: 1 ...
		o.write(1);					// ... second
		o.write(remote ? 'G' : 0);
		o.write(subtype);
		o.zeros(2);
		o.le32(workflag);
		o.le32(0);					// mainflag: no weight block
		o.zeros(10);
		o.le32(id);
		o.le16(remote ? NODE : 0);
		o.zeros(2);
	}

	private static int panel(Out o, int i, int id, String name, int workflag, int resource, int[][] args) throws IOException
	{
		channel(o, i, id, 1, name, false, 5, workflag);
		o.le16(0);
		o.le32(resource);
		o.zeros(4);
		o.le16(args.length);
		for (int a = 0; a < args.length; a++)
		{
			o.le32(args[a][0]);
			o.write(ATTR_VALUE);
			o.write(args[a][1]);
		}
		o.le16(0);					// ChannelCall tail
		return (i + 1) % MASK.length;
	}

	private static int value(Out o, int i, int id, String name) throws IOException
	{
		channel(o, i, id, 4, name, true, 0, 0);
		o.le16(-1);					// no resource, no arguments
		o.zeros(36);				// ChannelFloat tail
		return (i + 1) % MASK.length;
	}

	private static int user(Out o, int i, int id, String login, String password, int rights) throws IOException
	{
		channel(o, i, id, 11, login, false, 0, 0);
		o.le16(-1);
		o.zeros(100);
		o.le32(rights);
		o.string8(login);
		o.string8(password);
		return (i + 1) % MASK.length;
	}

	private static void resource(Out o, int id, byte[] data) throws IOException
	{
		o.le16(id);
		o.le16(5);					// screen
		o.zeros(64);
		o.le32(data.length);
		o.write(data);
	}

	// ------------------------------------------------------------------ screens

	/** Colours are written as Windows COLORREF (0x00BBGGRR). */
	private static int bgr(int rgb)
	{
		return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
	}

	private static final int WHITE = bgr(0xFFFFFF), BLACK = bgr(0x000000), GREEN = bgr(0x00C000), RED = bgr(0xE00000),
		BLUE = bgr(0x0040C0), GREY = bgr(0xC0C0C0);

	/** Main panel, arguments: 0 level, 1 pump, 2 setpoint (out), 3 mode (out), 4 clock. */
	private static byte[] mainPanel() throws IOException
	{
		Out c = new Out();
		int n = 0;
		n += label(c, 2, 2, 60, 14, 0, "Level", -1);
		n += label(c, 64, 2, 50, 14, 256, null, 0);			// one decimal
		n += bar(c, 118, 2, 12, 40, 0);
		n += shape(c, 2, 1, 2, 18, 20, 12);					// EM_BAR: rectangle
		n += shape(c, 3, 1, 24, 18, 20, 12);				// triangle
		n += shape(c, 4, 1, 46, 18, 20, 12);				// arrow
		n += shape(c, 9, 1, 68, 18, 20, 12);				// ellipse
		n += shape(c, 10, 1, 90, 18, 20, 12);				// valve
		n += shape(c, 11, 1, 2, 32, 20, 12);				// balloon
		n += image(c, 24, 32, 16, 16);
		n += dateTime(c, 2, 50, 126, 14, 4);
		n += trend(c, 2, 66, 126, 60, "Level", 0, 60, 10, 1, 10, new int[][] { { 0, BLUE, 0 } });
		n += indicator(c, 44, 32, 16, 16);
		n += animationStd(c, 62, 32, 16, 16);
		n += animationUser(c, 80, 32, 16, 16);
		n += buttonText(c, 134, 2, 128, 40, 14, 3, 1.0f, "Auto");		// writes 1 to mode
		n += buttonText(c, 135, 44, 128, 40, 14, 3, 2, "Bit");			// flips bit 2 of mode
		n += buttonText(c, 136, 86, 128, 40, 14, -1, PANEL_DETAILS, "More");
		n += buttonImage(c, 141, 2, 144, 20, 20, 3, 0.0f);				// writes 0 to mode
		n += buttonImage(c, 142, 24, 144, 20, 20, 3, 4);				// flips bit 4 of mode
		n += buttonImage(c, 143, 46, 144, 20, 20, -1, PANEL_DETAILS);
		n += buttonImage(c, 144, 68, 144, 20, 20, 1, 1.0f);				// writes 1 to pump
		n += input(c, 90, 144, 40, 16, 2);
		n += label(c, 2, 166, 60, 14, 512, null, 2);		// setpoint, two decimals
		return screen(c, n);
	}

	/** Details panel, arguments: 0 level, 1 pump, 2 mode. */
	private static byte[] detailsPanel() throws IOException
	{
		Out c = new Out();
		int n = 0;
		n += label(c, 2, 2, 50, 14, 0, "Details", -1);
		n += label(c, 54, 2, 50, 14, 0, null, 0);
		n += bar(c, 106, 2, 12, 14, 0);
		n += buttonText(c, 136, 134, 2, 40, 14, -1, PANEL_MAIN, "Back");
		n += trend(c, 0, 18, 240, 240, "History", 1, 10, 10, 5, 4, new int[][] { { 0, BLUE, 0 }, { 1, GREEN, 0 }, { 2, RED, 1 } });
		return screen(c, n);
	}

	private static byte[] screen(Out components, int count) throws IOException
	{
		Out s = new Out();
		s.zeros(16);
		s.le32(0);					// category
		s.le32(200);				// animation timeout, ms
		s.le32(WHITE);
		s.le32(BLUE);				// focus colour
		s.le32(40 + components.size());
		s.le32(count);
		components.writeTo(s);
		s.le32(0);					// no background image
		s.le32(2);					// fonts
		s.ucs2("Arial");
		s.le32(9);
		s.ucs2("Courier New");
		s.le32(12);
		s.le32(4);					// images
		imageEntry(s, 1, 1, png(16, 16, 3, Color.GREEN));
		imageEntry(s, 1, 2, png(16, 16, 3, Color.RED));
		imageEntry(s, 1, 3, png(20, 20, 1, Color.LIGHT_GRAY));
		imageEntry(s, 1, 4, png(20, 20, 1, Color.DARK_GRAY));
		s.le32(1);					// animations
		imageEntry(s, 2, 1, png(48, 16, 3, Color.ORANGE));
		return s.toByteArray();
	}

	private static void imageEntry(Out s, int library, int id, byte[] png) throws IOException
	{
		s.le32(library);
		s.le32(id);
		s.le32(png.length);
		s.write(png);
	}

	/** A strip of frames of frame_count, each a square of the colour that darkens frame by frame. */
	private static byte[] png(int w, int h, int frame_count, Color color) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int fw = w / frame_count;
		for (int f = 0; f < frame_count; f++, color = color.darker())
			for (int x = f * fw; x < (f + 1) * fw; x++)
				for (int y = 0; y < h; y++)
					image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void rect(Out c, int type, int x, int y, int w, int h) throws IOException
	{
		c.le32(type);
		c.le32(x);
		c.le32(y);
		c.le32(x + w);				// a Windows RECT: right, bottom
		c.le32(y + h);
	}

	/** LabelText: a fixed text when binding is -1, else the bound value in format (flags 0xf00). */
	private static int label(Out c, int x, int y, int w, int h, int format, String text, int binding) throws IOException
	{
		rect(c, 0, x, y, w, h);
		c.le32(format);
		c.le32(WHITE);
		c.le32(BLACK);
		c.le32(BLACK);
		c.le32(binding);
		c.ucs2(text == null ? "" : text);
		return 1;
	}

	private static int bar(Out c, int x, int y, int w, int h, int binding) throws IOException
	{
		rect(c, 1, x, y, w, h);
		c.le32(0);
		c.le32(WHITE);
		c.le32(BLACK);
		c.le32(GREEN);
		c.le32(binding);
		c.le32(Float.floatToIntBits(0.0f));
		c.le32(Float.floatToIntBits(100.0f));
		return 1;
	}

	/** A ShapeBase shape, green while the bound value is 1 (EQ), red otherwise. */
	private static int shape(Out c, int type, int binding, int x, int y, int w, int h) throws IOException
	{
		rect(c, type, x, y, w, h);
		c.le32(0);					// EQ
		c.le32(GREEN);
		c.le32(BLACK);
		c.le32(RED);
		c.le32(binding);
		c.le32(0);					// orientation
		c.le32(Float.floatToIntBits(1.0f));
		c.zeros(4);
		return 1;
	}

	/** DynamicImage: image 1/1 while the pump (argument 1) is 1, image 1/2 otherwise. */
	private static int image(Out c, int x, int y, int w, int h) throws IOException
	{
		rect(c, 5, x, y, w, h);
		c.le32(0);					// EQ
		c.zeros(12);
		c.le32(1);
		c.le32(Float.floatToIntBits(1.0f));
		c.le32(0);
		c.le32(1);
		c.le32(1);
		c.le32(1);
		c.le32(2);
		return 1;
	}

	private static int dateTime(Out c, int x, int y, int w, int h, int binding) throws IOException
	{
		rect(c, 20, x, y, w, h);
		c.le32(0);					// date and time
		c.le32(WHITE);
		c.le32(BLACK);
		c.le32(BLACK);
		c.le32(binding);
		return 1;
	}

	/**
	 * A trend over seconds seconds in x_step steps, labelled every x_grid steps, and its scale in y_step steps; flags bit 0 keeps
	 * the collected samples to scroll over. lines holds { argument, colour, type modifier } per curve:
	 * modifier 0 shows the value (analog for float arguments), 1 the state in the status colours.
	 */
	private static int trend(Out c, int x, int y, int w, int h, String title, int flags, int seconds, int x_step, int x_grid,
		int y_step, int[][] lines) throws IOException
	{
		rect(c, 21, x, y, w, h);
		c.le32(0);
		c.le32(WHITE);				// background
		c.le32(0);
		c.le32(BLACK);				// axes
		c.le32(0);
		c.ucs2(title);
		c.le32(flags);
		c.le32(GREY);				// grid
		c.le32(1);					// dashed grid
		c.le32(1);
		c.le32(RED);				// cursor
		c.le32(x_step);
		c.le32(x_grid);
		c.le32(seconds);
		c.le32(0);					// range in seconds
		c.le32(y_step);				// y step, y grid
		c.le32(1);
		c.le32(120);				// realtime buffer
		c.le32(4);					// status colours
		c.le32(GREY);
		c.le32(GREEN);
		c.le32(BLUE);
		c.le32(RED);
		c.zeros(16);
		c.le32(0);
		c.le32(lines.length);
		for (int i = 0; i < lines.length; i++)
		{
			c.le32(lines[i][0]);
			c.le32(lines[i][1]);
			c.le32(0);				// solid
			c.le32(1);
			c.le32(0);				// no mark
			c.le32(0);
			c.le32(0);
			c.le32(1);
			c.le32(1);
			c.le32(Float.floatToIntBits(0.0f));
			c.le32(Float.floatToIntBits(100.0f));
			c.zeros(4);
			c.le32(lines[i][2]);
		}
		return 1;
	}

	/** Indicator3D: frame 1 while the pump (argument 1) is 1, frame 2 otherwise. */
	private static int indicator(Out c, int x, int y, int w, int h) throws IOException
	{
		rect(c, 14, x, y, w, h);
		c.le32(0);					// EQ
		c.zeros(12);
		c.le32(1);
		c.le32(Float.floatToIntBits(1.0f));
		c.zeros(4);
		byte[] strip = png(48, 16, 3, Color.CYAN);
		c.le32(strip.length);
		c.write(strip);
		return 1;
	}

	/** Standard animation (library -2, movie 500), running while the pump (argument 1) is >= 1. */
	private static int animationStd(Out c, int x, int y, int w, int h) throws IOException
	{
		rect(c, 15, x, y, w, h);
		c.zeros(16);
		c.le32(1);
		c.le32(16);					// frame width
		c.le32(-2);
		c.le32(0);
		c.le32(0);					// dynamization
		c.le32(1);					// GE
		c.le32(Float.floatToIntBits(1.0f));
		return 1;
	}

	/** User animation from the animation table, always running. */
	private static int animationUser(Out c, int x, int y, int w, int h) throws IOException
	{
		rect(c, 15, x, y, w, h);
		c.zeros(16);
		c.le32(-1);
		c.le32(16);
		c.le32(2);
		c.le32(1);
		c.le32(-1);					// always on screen
		return 1;
	}

	private static void buttonHead(Out c, int type, int x, int y, int w, int h, int binding) throws IOException
	{
		rect(c, type, x, y, w, h);
		c.le32(0);					// font 0
		c.le32(GREY);
		c.le32(BLACK);
		c.le32(BLACK);
		c.le32(binding);
	}

	private static int buttonText(Out c, int type, int x, int y, int w, int h, int binding, float constant, String text)
		throws IOException
	{
		return buttonText(c, type, x, y, w, h, binding, Float.floatToIntBits(constant), text);
	}

	private static int buttonText(Out c, int type, int x, int y, int w, int h, int binding, int constant, String text)
		throws IOException
	{
		buttonHead(c, type, x, y, w, h, binding);
		c.le32(constant);
		c.ucs2(text);
		return 1;
	}

	/** Image buttons show the project's images 1/3 and, pressed, 1/4. */
	private static int buttonImage(Out c, int type, int x, int y, int w, int h, int binding, float constant) throws IOException
	{
		return buttonImage(c, type, x, y, w, h, binding, Float.floatToIntBits(constant));
	}

	private static int buttonImage(Out c, int type, int x, int y, int w, int h, int binding, int constant) throws IOException
	{
		buttonHead(c, type, x, y, w, h, binding);
		c.le32(constant);
		c.le32(1);
		c.le32(3);
		c.le32(1);
		c.le32(4);
		return 1;
	}

	private static int input(Out c, int x, int y, int w, int h, int binding) throws IOException
	{
		rect(c, 146, x, y, w, h);
		c.le32(512);
		c.le32(WHITE);
		c.le32(BLACK);
		c.le32(BLACK);
		c.le32(binding);
		return 1;
	}

	/** Little-endian writer. */
	static class Out extends ByteArrayOutputStream
	{
		void le16(int v)
		{
			write(v);
			write(v >> 8);
		}

		void le32(int v)
		{
			le16(v);
			le16(v >> 16);
		}

		void zeros(int n)
		{
			write(new byte[n], 0, n);
		}

		void string8(String s) throws IOException
		{
			le32(s.length());
			write(s.getBytes("ISO-8859-1"));
		}

		void ucs2(String s)
		{
			le32(s.length());
			for (int i = 0; i < s.length(); i++)
				le16(s.charAt(i));
		}
	}
}
