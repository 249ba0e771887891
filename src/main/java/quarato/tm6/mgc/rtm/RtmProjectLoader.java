package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.channel.ChannelCall;
import quarato.tm6.mgc.rtm.channel.ChannelDResource;
import quarato.tm6.mgc.rtm.channel.ChannelDouble;
import quarato.tm6.mgc.rtm.channel.ChannelEvent;
import quarato.tm6.mgc.rtm.channel.ChannelFloat;
import quarato.tm6.mgc.rtm.channel.ChannelFloatM;
import quarato.tm6.mgc.rtm.channel.ChannelHex16;
import quarato.tm6.mgc.rtm.channel.ChannelHex32;
import quarato.tm6.mgc.rtm.channel.ChannelHumanoid;
import quarato.tm6.mgc.rtm.channel.ChannelMResource;
import quarato.tm6.mgc.rtm.channel.ChannelPassport;
import quarato.tm6.mgc.rtm.channel.ChannelTime;
import quarato.tm6.mgc.rtm.channel.ChannelUser;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tool class used to load RTM project.
 */
class RtmProjectLoader
{
	/* Supported Project version numbers. */
	private static final short	VERSION_6021 = 0x1785;
	/**
	 * Only these two version words are accepted; anything else aborts the load.
	 */
	private static final short	VERSION_6030 = 0x178e;
	/* Supported release signatures. */
	private static final short	SIGNATURE_PROFESSIONAL = 0x613;

	/**
	 * The skip sizes follow the fixed file layout. Changing any of them shifts every later read.
	 */
	private static final int	SKIP_SIZE_1 = 0xac;
	private static final short	CHANNEL_NAME_LEN = 0x20;
	private static final int	SIZEOF_DATA_NODE_RT = 0x8c8;
	private static final int	TIMER_OFFSET = 1618;
	private static final int	MAX_TUNIT = 0x40;
	private static final int	MAX_STATUS = 0x20;
	private static final int	Q_SIMPLE = 0x8;
	private static final int	Q_TOPIC = 0x20;

	private static final short	RESOURCE_TYPE_SCREEN = 0x5;

	private static final int	NODE_LIGHT_CONSOLE = 0x0;
	private static final int	NODE_EMBEDDED_CONSOLE = 0x4;


	/**
	 * Stores RTM project in Java object form in memory.
	 */
	static void load_project(RtmInfo info, ProjectInputStream in) throws Exception
	{	
		short	version;

		/* Verify supported version */
		if ((version = in.readShort()) != VERSION_6021 &&
			version != VERSION_6030)
			throw new Exception("Invalid version number: " + String.valueOf(version));
		/* Verify supported professional package version is used. */
		if (in.readShort() != RtmProjectLoader.SIGNATURE_PROFESSIONAL)
			throw new Exception("Unsupported release version (not professional)");
		/*------*/
		in.skipBytes(SKIP_SIZE_1);
		/*------*/
		if (in.readShort() != CHANNEL_NAME_LEN)
			throw new Exception("Invalid name length");
		/* Determine the project type.*/
		do {
			int		node_type;

			// Only these two node types are accepted; the value itself is not kept.
			if ((node_type = in.readUnsignedShort()) != NODE_LIGHT_CONSOLE &&
				node_type != NODE_EMBEDDED_CONSOLE)
				throw new Exception("Unsupported node type");
		} while (false);
		/*-------*/
		in.skipBytes(2);
		/*-------*/
		in.skipBytes(in.readUnsignedShort());
		// Read unsigned, so the range is 0 to 65535.
		info.project_code_ = in.readUnsignedShort();
		/*-------*/
		in.skipBytes(4);
		/*------------*/
		int		max_channel_id = in.readInt() - 1;
		/*----------*/
		in.skipBytes(4 * 3);
		/*----------------*/
		in.skipBytes(TIMER_OFFSET);
		/*----------------------*/
		info.base_frequence_ = in.readShort() * in.readFloat();
		/*-----*/
		in.skipBytes(668);
		/*--------------*/
		info.self_node_id_ = in.readShort();
		/*-----------------*/
		in.skipBytes(4);
		/*-----*/
		/* parse for information about data exchange nodes */
		while (true)
		{
			// The node list ends with id -1.
			short node_id = in.readShort();
			if (node_id == -1)
				break;
			/*----*/
			short		len;
			RtmNodeInfo	node = new RtmNodeInfo();
			/*----*/
			in.skipBytes(8);
			/*---------------*/
			/*
			 * Hot redundancy node references are used later to
			 * exclude hot redundancy network nodes from the data
			 * exchange engine processing.
			 */
			node.hot_redundancy_[0] = in.readShort();
			node.hot_redundancy_[1] = in.readShort();
			/*-----------------*/
			in.skipBytes(in.readUnsignedShort());
			// Two length-prefixed blocks are skipped, each prefix being an unsigned short byte
			// count.
			in.skipBytes(in.readUnsignedShort());
			/*-----*/
			if ((len = in.readShort()) == 0)
				;		/* skip */
			else if (len == 1) {
				// A length of 1 is a flag for a 4-byte IPv4 address, not a byte count.
				node.ip_address_ = new byte[4];	/* IPv4*/
				in.readFully(node.ip_address_);
			} else { /* DNS name */
				// Any length above 1 is the byte count of a DNS name, and a negative value aborts
				// the load.
				if (len < 0)
					throw new Exception("Invalid node address length");
				byte[] dns_name = new byte[len];
				in.readFully(dns_name);
				// Decoded with the platform default charset.
				node.dns_name_ = new String(dns_name);
			}
			/* Don't create references for unused nodes. */
			if (node.ip_address_ != null || node.dns_name_ != null)
				info.node_table_.put(new Short(node_id), node);
		}
		// Nodes with neither an address nor a name are never stored, so this also fails when every
		// listed node is empty.
		if (info.node_table_.isEmpty())
			throw new Exception("Nodes for data exchange not found");
		/*-------*/
		in.skipBytes(44);
		/*---------------*/
		if (in.readShort() != -1)
		{
			in.skipBytes(512);
			in.skipBytes(1024 * 16); /* Reserved. */
		}
		/*-----------------*/
		in.skipBytes(24 * 32 * 128);
		/*-------------*/
		short alarm_msg_table_sz;
		// -1 means there is no alarm section. A size of 0 leaves the table null, and every message
		// is then skipped by the range check.
		if ((alarm_msg_table_sz = in.readShort()) != -1)
		{
			if (alarm_msg_table_sz > 0)
				info.alarm_msg_table_ = new String[alarm_msg_table_sz];
			short msg_id = in.readShort();
			while (msg_id != -1)
			{
				int msg_size = in.readUnsignedShort();
				// Ids outside the table are skipped by their size, so the stream stays aligned.
				// Example: with size 3, id 5 is skipped.
				if (msg_id < 0 || msg_id >= alarm_msg_table_sz)
					in.skipBytes(msg_size);
				else {
					byte[] msg_buf = new byte[msg_size];
					in.readFully(msg_buf);
					info.alarm_msg_table_[msg_id] = new String(msg_buf);
				}
				msg_id = in.readShort();
			}
		}
		/*---------------*/
		in.skipBytes(2);
		/*---------------*/
		if (in.readUnsignedShort() != 0xf001) throw new Exception("Check point test failed");
		/*-------------*/
		{
			/* Channel IDs are stored masked by a rotating table. */
			int[] mask_table = {
				0x5424, 0x364d, 0x4440, 0x5645,
				0x454b, 0x2459 };
			int i = 0, channel_id;
			// The mask rotates through six values. Example: the seventh channel is unmasked with
			// mask_table[0] again. The list ends when an unmasked id equals -1.
			while ((channel_id = (in.readInt() ^ mask_table[i])) != -1) {
				short			channel_type = in.readShort();
				ChannelBase		channel = null;
				// The upper bound is the header count minus one.
				if (channel_id > max_channel_id)
					throw new Exception("Invalid channel ID");
				switch (channel_type)
				{
				case ChannelBase.CHANNEL_CLASS_CALL:
					channel = new ChannelCall();
					break;
				case ChannelBase.CHANNEL_CLASS_HEX16:
					channel = new ChannelHex16();
					break;
				case ChannelBase.CHANNEL_CLASS_HEX32:
					channel = new ChannelHex32();
					break;
				case ChannelBase.CHANNEL_CLASS_FLOAT:
					channel = new ChannelFloat();
					break;
				case ChannelBase.CHANNEL_CLASS_FLOAT_M:
					channel = new ChannelFloatM();
					break;
				case ChannelBase.CHANNEL_CLASS_DOUBLE:
					channel = new ChannelDouble();
					break;
				case ChannelBase.CHANNEL_CLASS_M_RESOURCE:
					channel = new ChannelMResource();
					break;
				case ChannelBase.CHANNEL_CLASS_D_RESOURCE:
					channel = new ChannelDResource();
					break;
				case ChannelBase.CHANNEL_CLASS_USER:
					channel = new ChannelUser();
					break;
				case ChannelBase.CHANNEL_CLASS_EVENT:
					channel = new ChannelEvent();
					break;
				case ChannelBase.CHANNEL_CLASS_TIME:
					channel = new ChannelTime();
					break;
				case ChannelBase.CHANNEL_CLASS_PASSPORT:
					channel = new ChannelPassport();
					break;
				case ChannelBase.CHANNEL_CLASS_HUMANOID:
					channel = new ChannelHumanoid();
					break;
				default:
					break;
				}
				// Any type not listed in the switch, such as 7 or 9, aborts the load.
				if (channel == null)
					throw new Exception("Unsupported channel type");
				/* Initialize a channel and place it to the channel table. */
				channel.init(in);
				// Channels not stored as remote are bound to this node. Of those, only panel
				// and user channels stay local.
				if (channel.isRemote() == false) {
					channel.setChannelID(channel_id);
					channel.setChannelNode(info.self_node_id_);
					/* Only panel and user channels can be local in client/server project. */
					if (channel.isPanel() != true && channel.getChannelClass() != ChannelBase.CHANNEL_CLASS_USER)
						channel.markAsRemote(true);
				}
				/* Load channel into RTM channel table. */
				info.channel_table_.put(new Integer(channel_id), channel);
				// Keeps the mask index in 0..5.
				if (++i > 5) i = 0;
			}
		}
		/*---------------*/
		if (in.readUnsignedShort() != 0xf001) throw new Exception("Check point test failed");
		/*-------------*/
		/* Load all server object resources */
		/* from OBJECTS section of the project */
		for (int resource_id; (resource_id = in.readUnsignedShort()) != 0xffff;)
		{// work with objects
			short	resource_type = in.readShort();
			/*-------*/
			in.skipBytes(64);
			/*-------*/
			int		resource_size = in.readInt();
			// A negative size aborts the load; otherwise the resource is either skipped or read in
			// full.
			if (resource_size < 0)
				throw new Exception("Invalid resource size");
			/*---*/
			if (resource_type != RESOURCE_TYPE_SCREEN)
				in.skipBytes(resource_size);
			else {
			    /* Load screen object into resource table. */
				byte[]	resource_buf = new byte[resource_size];
				// Only screen resources are kept, keyed by their id.
				in.readFully(resource_buf);
				info.resource_table_.put(new Integer(resource_id), resource_buf);
			}
		}
		/* Make the RTM I/O engines knowing what channels should be ignored */
		do {
			/* create a channel ID table */
			Hashtable channel_id_table = new Hashtable();
			// Every channel starts on the exclusion list. Local user channels, local panel channels
			// and their argument channels on known nodes are then taken off, and whatever remains
			// is removed from the channel table.
			Enumeration	channel_ids = info.channel_table_.keys();
			/* Fill the channel ID table with channel IDs  */
			/* from RTM channel table containing all channels */
			while (channel_ids.hasMoreElements())
			{
				Integer	id = (Integer) channel_ids.nextElement();
				channel_id_table.put(id, id);
			}
			/* Process channel table, looking for panel channels */
			Enumeration channel_keys = info.channel_table_.keys();
			while (channel_keys.hasMoreElements())
			{
				Integer	key = (Integer) channel_keys.nextElement();
				ChannelBase channel = (ChannelBase) info.channel_table_.get(key);
				/* Local users are kept for the login. */
				if (channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_USER && !channel.isRemote())
					channel_id_table.remove(key);
				/* If panel channel is not accessed locally,
				   it will be ignored by the engine. */
				if (channel.isPanel() && !channel.isRemote())
				{
					/* Remove local channel ID from exclusion list */
					channel_id_table.remove(key);
					/* Loop through channel arguments */
					Enumeration args = channel.getArgumentTable().elements();
					while (args.hasMoreElements())
					{
						ChannelArgument arg = (ChannelArgument) args.nextElement();
						/* Keep arguments whose channel node is a known
						   data exchange node out of the exclusion list. */
						ChannelBase channel_arg_ref = (ChannelBase) info.channel_table_.get(arg.getChannelID());
						// Arguments are kept only when their channel's node is in the node table.
						Object node_info = info.node_table_.get(new Short(channel_arg_ref.getChannelNode()));
						if (node_info != null)
							channel_id_table.remove(arg.getChannelID());
					}
				}
			}
			/* Clear the channel table from ignored channels. */
			Enumeration stale_ids = channel_id_table.keys();
			while (stale_ids.hasMoreElements())
				info.channel_table_.remove(stale_ids.nextElement());
			/* release ID table */
			channel_id_table = null;
		} while (false);
		/* Build display frequence. */
		info.io_frequence_ = Long.MAX_VALUE;
		/* Adjust I/O timers. */
		Enumeration	channels = info.channel_table_.elements();
		while (channels.hasMoreElements())
		{
			ChannelBase channel = (ChannelBase) channels.nextElement();
			/* If reading panel is not local - just continue. */
			if (channel.isPanel() && !channel.isRemote())
			{
				short[] frequence;
				Integer	resource_id;
				/* If panel screen objects are undefined */
				/* in local resource table - just continue. */
				resource_id = new Integer(channel.getResourceID());				
				// Panels whose screen resource was not loaded do not affect the period.
				if (info.resource_table_.get(resource_id) == null)
					continue;
				/* Otherwise, adjust I/O frequence.  */
				frequence = channel.getFrequence();
				/* frequence[1] holds the timer units, frequence[0] the timer value */
				switch (frequence[1])
				{
				/* multiples of the base frequence */
				case 0:
				// Units 0 and 5 to 8 are multiples of the base frequence in seconds. Example: a
				// value of 2 with a base of 0.5 gives 1000 ms.
				case 5:
				case 6:
				case 7:
				case 8:
					info.io_frequence_ = Math.min(info.io_frequence_,
						(long) (frequence[0] * info.base_frequence_ * 1000.0f));
					break;
				case 1:
					// Unit 1 is seconds. The long literal keeps the product from overflowing int,
					// and unknown units are ignored.
					info.io_frequence_ = Math.min(info.io_frequence_,
						frequence[0] * 1000L);
					break;
				case 2:
					info.io_frequence_ = Math.min(info.io_frequence_,
						frequence[0] * 60000L);
					break;
				case 3:
					// Unit 3 is hours.
					info.io_frequence_ = Math.min(info.io_frequence_,
						frequence[0] * 3600000L);
					break;
				}
			}
		}
	}
}
