/*
 * Stand-in for the control system's runtime node (a server that commands other machines, not
 * rebuilt here). It speaks OXP through the project's own oxp classes and answers the calls the
 * console makes, GetAttr (op 10), SetAttr (op 16) and GetHistory (op 12), from a table of values
 * keyed by channel id and attribute. An unknown (channel, attribute) answers an empty variant. The
 * table keeps every value with the time it was set, and GetHistory answers from those.
 *
 * java stubs.runtime.RuntimeNode VALUES_FILE [PORT]
 *   listens on 127.0.0.1, port 18028 unless given; VALUES_FILE and standard input hold lines
 *   "channel attribute value" (a number, else taken as text; # starts a comment).
 */
package stubs.runtime;

import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.multiplexer.OxpStreamMultiplexer;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolRequestHeader;
import quarato.tm6.mgc.oxp.proxy.OxpProxy;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.oxp.variant.OxpVariant;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class RuntimeNode extends Thread
{
	public static final int DEFAULT_PORT = 18028;

	private final Hashtable values_ = new Hashtable();
	/** Per key of values_, a Vector of { Long time, OxpVariant value }, oldest first. */
	private final Hashtable history_ = new Hashtable();
	private final ServerSocket server_;

	public static void main(String[] args) throws IOException
	{
		RuntimeNode node = new RuntimeNode(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		node.load(new FileReader(args[0]));
		node.start();
		System.out.println("runtime node listening on 127.0.0.1:" + node.server_.getLocalPort());
		node.load(new InputStreamReader(System.in));
	}

	public RuntimeNode(int port) throws IOException
	{
		server_ = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	/** Reads "channel attribute value" lines into the table until the reader ends. */
	public void load(Reader reader) throws IOException
	{
		BufferedReader lines = new BufferedReader(reader);
		for (String line; (line = lines.readLine()) != null;)
		{
			String[] words = line.trim().split("\\s+", 3);
			if (words.length == 3 && !words[0].startsWith("#"))
			{
				OxpVariant value;
				try
				{
					value = new OxpVariant(Double.parseDouble(words[2]));
				}
				catch (NumberFormatException e)
				{
					value = new OxpVariant(words[2]);
				}
				set(Integer.parseInt(words[0]), Integer.parseInt(words[1]), value);
			}
		}
	}

	public void set(int channel, int attribute, OxpVariant value)
	{
		set(channel, attribute, value, System.currentTimeMillis());
	}

	/** Sets the value as set at time: a step of its history, in time order, and the current value if newest. */
	public synchronized void set(int channel, int attribute, OxpVariant value, long time)
	{
		Vector history = (Vector) history_.get(channel + " " + attribute);
		if (history == null)
			history_.put(channel + " " + attribute, history = new Vector());
		int i = history.size();
		while (i > 0 && ((Long) ((Object[]) history.elementAt(i - 1))[0]).longValue() > time)
			i--;
		if (i == history.size())
			values_.put(channel + " " + attribute, value);
		history.insertElementAt(new Object[] { new Long(time), value }, i);
	}

	/**
	 * The { Long time, OxpVariant value } pairs between from and to: the value in effect at from,
	 * when one was set before, then each value set after from up to to.
	 */
	public synchronized Vector history(int channel, int attribute, long from, long to)
	{
		Vector history = (Vector) history_.get(channel + " " + attribute), pairs = new Vector();
		for (int i = 0; history != null && i < history.size(); i++)
		{
			long time = ((Long) ((Object[]) history.elementAt(i))[0]).longValue();
			if (time <= from && (i + 1 == history.size() || ((Long) ((Object[]) history.elementAt(i + 1))[0]).longValue() > from)
				|| time > from && time <= to)
				pairs.addElement(history.elementAt(i));
		}
		return pairs;
	}

	/** The stored value, or null. */
	public OxpVariant get(int channel, int attribute)
	{
		return (OxpVariant) values_.get(channel + " " + attribute);
	}

	public void close() throws IOException
	{
		server_.close();
	}

	/** Accepts connections; each gets a multiplexer whose first proxy, key 0, serves the calls. */
	public void run()
	{
		try
		{
			for (;;)
			{
				Socket socket = server_.accept();
				OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer();
				new Handler(multiplexer);
				multiplexer.setupConnection(null, socket.getInputStream(), socket.getOutputStream());
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	/** The stored value in the variant type asked for. */
	private OxpVariant convert(OxpVariant stored, short format)
	{
		if (stored == null)
			return new OxpVariant();
		switch (format)
		{
			case OxpVariant.VT_BOOL: return new OxpVariant(stored.getBoolean());
			case OxpVariant.VT_I1:
			case OxpVariant.VT_UI1: return new OxpVariant(stored.getByte());
			case OxpVariant.VT_I2:
			case OxpVariant.VT_UI2: return new OxpVariant(stored.getShort());
			case OxpVariant.VT_I4:
			case OxpVariant.VT_UI4: return new OxpVariant(stored.getInt());
			case OxpVariant.VT_R4: return new OxpVariant(stored.getFloat());
			case OxpVariant.VT_R8: return new OxpVariant(stored.getDouble());
			case OxpVariant.VT_STRING: return new OxpVariant(stored.getString());
		}
		return new OxpVariant();
	}

	private class Handler extends OxpProxy
	{
		Handler(OxpStreamMultiplexer multiplexer)
		{
			super(multiplexer);
		}

		public void processRequest(OxpProtocolRequestHeader header, OxpCdrIStream in, OxpCdrOStream out) throws OxpException
		{
			try
			{
				int count = in.getInt();
				if (header.operation_id_ == 10)
				{
					OxpVariant[] replies = new OxpVariant[count];
					for (int i = 0; i < count; i++)
					{
						int channel = in.getInt(), attribute = in.getInt();
						replies[i] = convert(get(channel, attribute), in.getShort());
					}
					out.put(true).put(count);
					for (int i = 0; i < count; i++)
						out.put(replies[i]);
				}
				else if (header.operation_id_ == 12)
				{
					// count is the channel; the attribute, format and time range follow
					int attribute = in.getInt();
					short format = in.getShort();
					Vector pairs = history(count, attribute, in.getLong(), in.getLong());
					out.put(true).put(pairs.size());
					for (int i = 0; i < pairs.size(); i++)
					{
						Object[] pair = (Object[]) pairs.elementAt(i);
						out.put(((Long) pair[0]).longValue()).put(convert((OxpVariant) pair[1], format));
					}
				}
				else if (header.operation_id_ == 16)
				{
					for (int i = 0; i < count; i++)
					{
						int channel = in.getInt(), attribute = in.getInt();
						OxpVariant value = new OxpVariant();
						in.get(value);
						set(channel, attribute, value.getType() == OxpVariant.VT_STRING ? value : new OxpVariant(value.getDouble()));
						System.out.println("set " + channel + " " + attribute + " " + value.getString());
					}
					out.put(true).put(count);
					for (int i = 0; i < count; i++)
						out.put(true);
				}
				else
					throw new OxpSystemException(1, 2);
			}
			catch (RuntimeException e)
			{
				throw new OxpSystemException(1, 4);
			}
		}
	}
}
