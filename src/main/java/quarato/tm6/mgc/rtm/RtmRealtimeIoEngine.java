/*
 * Runs one worker thread per node that copies argument values between local call channels and
 * channel attributes on that node over an OXP RTM connection. The constructor gathers the node and
 * up to two hot-redundancy partners that have an IP address or DNS name, then selects the
 * non-constant call-channel arguments linked to channels on that node. run loops until the stop
 * event is signaled: it keeps or re-establishes a connection, rotating through the node list, then
 * waits for the I/O start event, writes changed outputs and reads inputs. Engine and I/O counters
 * shared with other engines are changed under the event_stop_ monitor, so the engine that finishes
 * a cycle last signals I/O completion. On an OXP error or memory exhaustion, every selected input
 * is marked invalid and the connection is dropped.
 */
package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.oxp.multiplexer.OxpConnector;
import quarato.tm6.mgc.oxp.multiplexer.OxpProxyConnectionException;
import quarato.tm6.mgc.oxp.multiplexer.OxpStreamMultiplexer;
import quarato.tm6.mgc.oxp.proxy.rtm.OXP_RTM_GET_ATTR_V_PARAM;
import quarato.tm6.mgc.oxp.proxy.rtm.OXP_RTM_SET_ATTR_V_PARAM;
import quarato.tm6.mgc.oxp.proxy.rtm.OxpRTM;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.channel.ChannelUser;

import java.util.Enumeration;
import java.util.Vector;

class RtmRealtimeIoEngine extends Thread {

    /**
     * Pause in milliseconds after a detected disconnect, before the next reconnect attempt.
     */
    static final int DISCONNECT_RECOVERY_TIMEOUT = 100;

    RtmInfo info_;
    /**
     * Nodes in connection order: the main node first, then its partners; cleared when no argument
     * needs I/O, which makes run return at once.
     */
    Vector io_node_table_ = new Vector();
    /**
     * Position of the node establishOxpConnection tries next; it wraps to 0, so failed attempts
     * rotate through main and backup nodes.
     */
    int io_node_table_idx_ = 0;
    /**
     * References to every selected argument, output ones included, so all are read back each
     * cycle.
     */
    Vector i_arg_table_ = new Vector();
    /**
     * The output arguments among them, written by processOutput.
     */
    Vector o_arg_table_ = new Vector();
    /**
     * Current connection, or null when not connected; getHistory reads it from another caller's
     * thread.
     */
    OxpRTM oxp_rtm_;

// Constructor

    RtmRealtimeIoEngine(
        RtmInfo info, short node_id
        )
    {
        this.info_ = info;

        // Arguments are selected only when the node is known and at least one entry in its list is
        // reachable.
        if (buildIoNodeTable(node_id)) buildIoArgTable(node_id);
    }

// Initialization functions

    private boolean buildIoNodeTable(
        short node_id
        )
    {
        // Slot 0 holds the main node; slots 1 and 2 hold hot-redundancy partners, where an id of
        // -1 means no partner.
        RtmNodeInfo p_list[] = new RtmNodeInfo[3];

        p_list[0] = (RtmNodeInfo) info_.node_table_.get(new Short(node_id));

        if (p_list[0] == null) return false;

        int len = 1;

        if (p_list[0].hot_redundancy_[0] != -1) {

               // A partner id missing from node_table_ leaves null here, which the filter below
               // skips.
               p_list[len++] = (RtmNodeInfo) info_.node_table_.get(new Short(p_list[0].hot_redundancy_[0]));
        }

        if (p_list[0].hot_redundancy_[1] != -1) {

               p_list[len++] = (RtmNodeInfo) info_.node_table_.get(new Short(p_list[0].hot_redundancy_[1]));
        }

        // Entries with neither IP nor DNS name are dropped because establishOxpConnection needs
        // one of them to connect.
        for (int i = 0; i < p_list.length; i++)

             if (p_list[i] != null && (p_list[i].ip_address_ != null || p_list[i].dns_name_ != null)) io_node_table_.addElement(p_list[i]);

        if (io_node_table_.isEmpty()) return false;

        return true;
    }

    private void buildIoArgTable(
        short node_id
        )
    {
        for (Enumeration i = info_.channel_table_.keys(); i.hasMoreElements(); ) {

             Integer call_channel_key = ((Integer) i.nextElement());

             ChannelBase call_channel = (ChannelBase) info_.channel_table_.get(call_channel_key);

             // Only call channels that are not remote take part in I/O here.
             if (!(call_channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_CALL && 

                   call_channel.isRemote() == false)) continue;

             for (int j = 0; j < call_channel.getArgumentTable().size(); j++) {

                  ChannelArgument arg = (ChannelArgument) call_channel.getArgumentTable().elementAt(j);

                  ChannelBase link_channel = null;

                  // Kept only if the argument is not constant, its linked channel exists, and that
                  // channel lives on node_id; arguments linked to other nodes belong to other
                  // engines.
                  if (!(arg.isConst() == false && 

                     (link_channel = (ChannelBase) info_.channel_table_.get(arg.getChannelID())) != null &&

                      link_channel.getChannelNode() == node_id)) continue;

                  // Stores the channel key and argument position rather than objects, so each
                  // cycle looks them up again and skips channels deleted since.
                  RtmArgumentRef arg_ref = new RtmArgumentRef(call_channel_key, j);

                  if (arg.isOutput()) o_arg_table_.addElement(arg_ref);

                  i_arg_table_.addElement(arg_ref);
             }
        }

        // With no arguments for this node, emptying the node list makes run exit immediately
        // without ever connecting.
        if (i_arg_table_.isEmpty()) io_node_table_.removeAllElements();
    }

// I/O Engine thread

    public void run()
    {
        if (io_node_table_.isEmpty()) return;

        // Each run starts trying from the main node.
        io_node_table_idx_ = 0;

        synchronized(info_.event_stop_) {

            // Registers this engine as active; released at the end of run.
            info_.active_engine_counter_++;
        }

        while (info_.event_stop_.isSignaled() == false) {

              // checkOxpConnection closes and nulls a lost connection; the pause avoids
              // reconnecting in a tight loop.
              if (oxp_rtm_ != null && checkOxpConnection() == false) {

                  try { Thread.sleep(DISCONNECT_RECOVERY_TIMEOUT); } catch (InterruptedException e) {}

                  continue;
              }

              // A failed attempt has already advanced to the next node, so the retry targets a
              // different one when there are several.
              if (oxp_rtm_ == null && establishOxpConnection() == false) {

                  Thread.yield(); continue;
              }

              // After waking, a stop signal skips the I/O and lets the loop condition end the
              // thread.
              info_.event_io_start_.waitEvent();

              if (info_.event_stop_.isSignaled() == true) continue;

              synchronized(info_.event_stop_) {

                  // Counts this engine's cycle as in progress so completion is signaled only once
                  // all active engines are done.
                  info_.active_io_counter_++;
              }

              Thread.yield();

              // On failure, processOxpException invalidates inputs and drops the connection; the
              // next pass reconnects.
              try {

                 processOutput();

                 processInput();
              }

              catch (OxpException e) { processOxpException(); }

              catch (OutOfMemoryError e) { processOxpException(); }

              synchronized(info_.event_stop_) {

              // Reached after normal completion or a caught OXP or memory error; the engine whose
              // decrement reaches zero signals completion.
              if (--info_.active_io_counter_ == 0) info_.event_io_complete_.signal();
              }
        }

        // Loop ended by the stop event; the connection is closed before the engine unregisters.
        if (oxp_rtm_ != null) {

            oxp_rtm_.close();

            oxp_rtm_ = null;
        }

        synchronized(info_.event_stop_) {

           --info_.active_engine_counter_;
        }
    }

// OXP connection processing

    private boolean checkOxpConnection()
    {
        // A lost connection is closed and cleared so run sleeps and then establishes a new one.
        if (oxp_rtm_.isConnected() == false) {

            oxp_rtm_.close(); oxp_rtm_ = null;

            return false;
        }

        else return true;
    }

    private boolean establishOxpConnection()
    {
        try {

        // Takes the current node and advances the index; with three nodes, successive attempts use
        // 0, 1, 2, 0.
        RtmNodeInfo node = (RtmNodeInfo) io_node_table_.elementAt(io_node_table_idx_++);

        OxpStreamMultiplexer multiplexer = null;

        String proxy_url = null;

        if (io_node_table_idx_ == io_node_table_.size()) io_node_table_idx_ = 0;

// check connection class

        if (info_.settings_.getConnectionClass() == Settings.CONNECTION_CLASS_BLUETOOTH) {

            // The proxy table is locked while it is read.
            synchronized(info_.bluetooth_proxy_table_) {

            // The Bluetooth connection class needs a Bluetooth proxy. With none found yet this attempt fails,
            // and run yields and retries.
            if (info_.bluetooth_proxy_table_.isEmpty()) return false;

            // The first Bluetooth proxy found is used.
            proxy_url = (String) info_.bluetooth_proxy_table_.elementAt(0);
            }
        }

        else if (info_.settings_.getNetworkProxyAddress() != null && info_.settings_.getNetworkProxyAddress().length() > 0 &&

                                                                     info_.settings_.getNetworkProxyPort() != 0) {

            proxy_url = new StringBuffer("socket://").append(info_.settings_.getNetworkProxyAddress()).append(":").append(

                                       String.valueOf(info_.settings_.getNetworkProxyPort())).toString();
       }

// check proxy usage

        if (proxy_url != null) {

            try {

               // The DNS name is preferred; the IP address is used only when the name is null or
               // empty.
               if (node.dns_name_ == null || node.dns_name_.length() == 0) {

                   multiplexer = OxpConnector.connectSocks5(node.ip_address_, RtmConst.RTM_OXP_PORT, proxy_url, null, null);

               }

               else multiplexer = OxpConnector.connectSocks5(node.dns_name_, RtmConst.RTM_OXP_PORT, proxy_url, null, null);
            }

            catch (OxpProxyConnectionException e) {

               // A proxy failure asks the Bluetooth locator to rescan, so a later attempt may find
               // a working proxy.
               if (info_.bluetooth_proxy_locator_ != null) info_.bluetooth_proxy_locator_.rescan();

               multiplexer = null; return false;
            }

            catch (Exception e) { multiplexer = null; return false; }

            catch (OutOfMemoryError e) { multiplexer = null; return false; }
        }

        else {

            try {

                if (node.dns_name_ == null || node.dns_name_.length() == 0) {

                    // No proxy configured: connect directly to the node.
                    multiplexer = OxpConnector.connect(node.ip_address_, RtmConst.RTM_OXP_PORT);

                }

                else multiplexer = OxpConnector.connect(node.dns_name_, RtmConst.RTM_OXP_PORT);
            }

            catch (Exception e) { multiplexer = null; return false; }

            catch (OutOfMemoryError e) { multiplexer = null; return false; }
        }

        // A stop signaled while connecting abandons the attempt through the outer handler, which
        // returns false.
        if (info_.event_stop_.isSignaled() == true) throw new Exception();

        // From here on the connection is checked by checkOxpConnection each loop pass.
        oxp_rtm_ = new OxpRTM(multiplexer, 0);

        return true;
        }

        catch (Exception e) {

            // Handles failures not caught in the connect blocks above, clearing any partly set
            // connection.
            if (oxp_rtm_ != null) { oxp_rtm_.close(); oxp_rtm_ = null; } return false;

        }

        catch (OutOfMemoryError e) {

             if (oxp_rtm_ != null) { oxp_rtm_.close(); oxp_rtm_ = null; } return false;
        }
    }

// I/O request processing

    private void processOutput()
        throws OxpException
    {
// check output channels list

        if (o_arg_table_.isEmpty()) return;

// build OUTPUT table

        Vector o_table = new Vector();

// scan output channels

        for (Enumeration i = o_arg_table_.elements(); i.hasMoreElements(); ) {

             // Only arguments whose output changed produce a request, and only when both channels
             // still exist.
             RtmArgumentRef arg = (RtmArgumentRef) i.nextElement();

// get calling channel

             ChannelBase c_channel = (ChannelBase) info_.channel_table_.get(arg.channel_id_);

// check calling channel

             if (c_channel == null) continue;

// check arg table changes

             if (((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).isOutputChanged() == false)

                 continue;

// get linking channel

             ChannelBase l_channel = (ChannelBase) info_.channel_table_.get(((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getChannelID());

// check linking channel

             if (l_channel == null) continue;

// set OXP call structure

               OXP_RTM_SET_ATTR_V_PARAM sap = new OXP_RTM_SET_ATTR_V_PARAM();

               // Targets the attribute on the linked channel, with the calling channel's output
               // value.
               sap.channel_gid_ = l_channel.getChannelID();
               sap.channel_attr_ = ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getAttributeID();
               sap.vt_ = ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getOutput();

// compare sap with table item

               if (sap.vt_ == null && o_table.contains(sap) == true) continue;

               // Requests carrying a value are always added; one with a null value is skipped if
               // o_table already holds an equal entry.
               o_table.addElement(sap);
          }

// check output table

          if (o_table.isEmpty() == true) return;

// check user rights

         if ((info_.user_manager_.getUserRights() & ChannelUser.MASK_WRITE) == 0) return;

// invoke setAttr procedure

        OXP_RTM_SET_ATTR_V_PARAM request[] = new OXP_RTM_SET_ATTR_V_PARAM[o_table.size()];
        // Reached only when the user rights include MASK_WRITE; without them, changed outputs are
        // not sent in this cycle.
        boolean reply[] = new boolean[o_table.size()];

// prepare SetAttr request

        for (int i = 0; i < o_table.size(); i++) request[i] = (OXP_RTM_SET_ATTR_V_PARAM) o_table.elementAt(i);

// call SetAttr OXP procedure

        oxp_rtm_.setAttr(request, reply);
    }

    /**
     * Builds one GetAttr request per distinct (channel, attribute, format), and idx_table maps
     * each i_arg_table_ entry by position to its request or -1. Example: arguments A, B, C where A
     * and C read the same attribute give i_table [gA, gB] and idx_table [0, 1, 0], so C takes
     * reply[0].
     */
    private void processInput()
        throws OxpException
    {
// check input channels list

        if (i_arg_table_.isEmpty()) return;

// build INPUT table

        Vector i_table = new Vector();

        // Gets exactly one entry per i_arg_table_ element, including -1 for missing channels, to
        // stay aligned with the second pass.
        Vector idx_table = new Vector();

// scan linking channels

        for (Enumeration i = i_arg_table_.elements(); i.hasMoreElements(); ) {

             RtmArgumentRef arg = (RtmArgumentRef) i.nextElement();

// get calling channel

             ChannelBase c_channel = (ChannelBase) info_.channel_table_.get(arg.channel_id_);

// validate calling channel

             if (c_channel == null) { idx_table.addElement(new Integer(-1)); continue; }

// get linking channel

             ChannelBase l_channel = (ChannelBase) info_.channel_table_.get(((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getChannelID());

// validate linking channel

             if (l_channel == null) { idx_table.addElement(new Integer(-1)); continue; }

// set OXP call structure

               OXP_RTM_GET_ATTR_V_PARAM gap = new OXP_RTM_GET_ATTR_V_PARAM();

               gap.channel_gid_ = l_channel.getChannelID();
               gap.channel_attr_ = ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getAttributeID();
               // The argument's data type selects the variant format requested from the node.
               gap.format_ = RtmConst.ARGUMENT_2_VARIANT_TABLE[((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).getDataType()];

// add item to calls table

               int idx;

               // indexOf compares by equals, which is how equal requests share one reply slot.
               if ((idx = i_table.indexOf(gap)) != -1) idx_table.addElement(new Integer(idx));

               else { idx_table.addElement(new Integer(i_table.size())); i_table.addElement(gap); }
          }

// invoke call procedure

          if (i_table.isEmpty()) return;

          OXP_RTM_GET_ATTR_V_PARAM request[] = new OXP_RTM_GET_ATTR_V_PARAM[i_table.size()];
          OxpVariant reply[] = new OxpVariant[i_table.size()];

// prepare GetAttr request

        for (int i = 0; i < i_table.size(); i++) request[i] = (OXP_RTM_GET_ATTR_V_PARAM) i_table.elementAt(i);

// call GetAttr OXP procedure

        oxp_rtm_.getAttr(request, reply);

// set input table after the call

        int j = 0;

        // j advances on every element, including those skipped by continue, keeping it aligned
        // with idx_table.
        for (Enumeration i = i_arg_table_.elements(); i.hasMoreElements(); j++) {

             RtmArgumentRef arg = (RtmArgumentRef) i.nextElement();

             // A channel deleted between the two passes is skipped.
             ChannelBase c_channel = (ChannelBase) info_.channel_table_.get(arg.channel_id_);

             int idx = ((Integer) idx_table.elementAt(j)).intValue();

// check calling channel on deletion

             if (c_channel == null) continue;

// check input value, write it to input argument table and validate it

        if (idx != -1 && reply[idx] != null && reply[idx].getType() != OxpVariant.VT_EMPTY) {

            // Locking the argument object sets the value and its valid flag together for other
            // code holding the same lock; with no request, a null reply or an empty variant, the
            // input is marked invalid instead.
            synchronized (c_channel.getArgumentTable().elementAt(arg.argument_id_)) {

             ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).setInput(reply[idx]);

             ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).setInputValid(true);
            }
        }

// invalidate value errors

        else ((ChannelArgument) c_channel.getArgumentTable().elementAt(arg.argument_id_)).setInputValid(false);
     }
    }

    /**
     * Asks the connected node for the history of the argument's attribute on channel (see
     * OxpRTM.getHistory); false while no connection is up.
     */
    boolean getHistory(ChannelBase channel, ChannelArgument arg, long t_from, long t_to, Vector times, Vector values)
        throws OxpException
    {
        // Reads the field once, since run may clear it concurrently.
        OxpRTM oxp_rtm = oxp_rtm_;

        if (oxp_rtm == null) return false;

        OXP_RTM_GET_ATTR_V_PARAM gap = new OXP_RTM_GET_ATTR_V_PARAM();

        gap.channel_gid_ = channel.getChannelID();
        gap.channel_attr_ = arg.getAttributeID();
        // Same data-type-to-format mapping as processInput.
        gap.format_ = RtmConst.ARGUMENT_2_VARIANT_TABLE[arg.getDataType()];

        return oxp_rtm.getHistory(gap, t_from, t_to, times, values);
    }

    /**
     * Marks every input invalid so stale values are not taken as current, then drops the
     * connection so run reconnects.
     */
    private void processOxpException()
    {
        for (Enumeration i = i_arg_table_.elements(); i.hasMoreElements(); ) {

             RtmArgumentRef arg = (RtmArgumentRef) i.nextElement();

             ChannelBase channel = (ChannelBase) info_.channel_table_.get(arg.channel_id_);

             if (channel == null) continue;

             ((ChannelArgument) channel.getArgumentTable().elementAt(arg.argument_id_)).setInputValid(false);
        }

        // Only called from the I/O step, which runs with a connection in place.
        oxp_rtm_.close(); oxp_rtm_ = null;
    }
}
