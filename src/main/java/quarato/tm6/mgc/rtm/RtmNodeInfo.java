package quarato.tm6.mgc.rtm;

/**
 * Holds relevant node data only.
 */
class RtmNodeInfo
{
	byte[]	ip_address_ = null;
	String	dns_name_ = null;
	/**
	 * -1 in a slot means there is no hot redundancy partner.
	 */
	short[] hot_redundancy_ = { -1, -1 };


	RtmNodeInfo()
	{}
}
