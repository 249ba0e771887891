package quarato.tm6.mgc.rtm;

/**
 * Class used to reference one argument.
 */
class RtmArgumentRef
{
	/**
	 * Names one argument by its channel ID and its argument index.
	 */
	Integer	channel_id_;
	int		argument_id_;

	RtmArgumentRef(Integer channel_id, int argument_id)
	{
		channel_id_ = channel_id;
		argument_id_ = argument_id;
	}
}
