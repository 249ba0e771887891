package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.oxp.variant.OxpVariant;

/**
 * Class collects several RTM constants in one place.
 */
class RtmConst
{
	/** Port of the OXP service of the runtime nodes. */
	static final short	RTM_OXP_PORT = 18028;

	/**
	 * Argument data type to variant type table.
	 */
	static final short[]	ARGUMENT_2_VARIANT_TABLE = {
		OxpVariant.VT_BOOL,
		OxpVariant.VT_I1,
		OxpVariant.VT_UI1,
		OxpVariant.VT_I2,
		OxpVariant.VT_UI2,
		OxpVariant.VT_I4,
		OxpVariant.VT_UI4,
		OxpVariant.VT_UI4,
		OxpVariant.VT_UI4,
		OxpVariant.VT_UI4,
		OxpVariant.VT_UI4,
		OxpVariant.VT_R4,
		OxpVariant.VT_R8,
		OxpVariant.VT_STRING
	};

	/** Default data exchange frequence (ms). */
	static final int	MIN_IO_FREQUENCE = 1000;
}
