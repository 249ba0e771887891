package quarato.tm6.mgc.rtm;

/**
 * Class collects several RTM constants in one place.
 */
class RtmConst
{
	/**
	 * MIN_IO_FREQUENCE below is the I/O period, 1000 ms, that RtmInfo uses before a project is
	 * loaded.
	 */
	static final short	RTMOPX_PORT = 18028;

	/**
	 * Argument id to variant type table.
	 */
	static final short[]	ARGUMENT_2_VARIANT_TABLE = {
		11,
		16,
		17,
		2,
		18,
		3,
		19,
		19,
		19,
		19,
		19,
		4,
		5,
		8
	};

	/** Default data exchange frequence (ms). */
	static final int	MIN_IO_FREQUENCE = 1000;
}
