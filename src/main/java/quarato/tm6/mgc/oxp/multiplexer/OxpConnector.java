/*
 * Opens a socket through the MIDP Generic Connection Framework, either directly or through a
 * SOCKS5 proxy, and hands the connection and its two streams to a new OxpStreamMultiplexer through
 * setupConnection. The target is given either as four IPv4 bytes or as a host name. The proxy
 * variants run the SOCKS5 steps in order: method negotiation, optional username/password
 * subnegotiation, then a CONNECT request. Each reply is read completely, and a wrong version byte,
 * a rejected step or an unknown address type throws IOException. The bound address in the final
 * reply is read and dropped, so the multiplexer starts at the first byte after the handshake.
 */
package quarato.tm6.mgc.oxp.multiplexer;

import quarato.tm6.mgc.util.ByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class OxpConnector
{
    public static OxpStreamMultiplexer connect (byte[] remote_ip_address, short remote_port) throws java.io.IOException
    {
        String connection_url = new StringBuffer ("socket://")
                                    .append (String.valueOf (remote_ip_address[0] & 0x000000FF)).append (".")
                                    .append (String.valueOf (remote_ip_address[1] & 0x000000FF)).append (".")
                                    .append (String.valueOf (remote_ip_address[2] & 0x000000FF)).append (".")
                                    .append (String.valueOf (remote_ip_address[3] & 0x000000FF)).append (":")
                                    .append (String.valueOf (remote_port & 0x0000FFFF))
                                    .toString ();

        // Connector.open picks the protocol handler from the URL scheme; the result is then cast
        // to both the input and the output connection types to obtain the two streams.
        Connection connection = Connector.open (connection_url);

        InputStream is = ((InputConnection)connection).openInputStream ();
        OutputStream os = ((OutputConnection)connection).openOutputStream ();

       	// Nothing is read or written here; the connection and both streams go to the multiplexer
       	// untouched.
       	OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer ();
       	multiplexer.setupConnection (connection, is, os);

       	return multiplexer;
    }

    /**
     * Same as the IPv4 overload, except that the host name is copied into the URL as given.
     */
    public static OxpStreamMultiplexer connect (String remote_dns_name, short remote_port) throws java.io.IOException
    {
        String connection_url = new StringBuffer ("socket://")
                                    .append (remote_dns_name).append (":")
                                    .append (String.valueOf (remote_port & 0x0000FFFF))
                                    .toString ();

        Connection connection = Connector.open (connection_url);

        InputStream is = ((InputConnection)connection).openInputStream ();
        OutputStream os = ((OutputConnection)connection).openOutputStream ();

       	OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer ();
       	multiplexer.setupConnection (connection, is, os);

       	return multiplexer;
    }

    /**
     * Runs the SOCKS5 handshake over a connection to proxy_url and asks the proxy to connect to an
     * IPv4 address. On success the input stream sits just past the proxy's last reply byte.
     */
    public static OxpStreamMultiplexer connectSocks5 (byte[] remote_ip_address, short remote_port, String proxy_url, String username, String password) throws java.io.IOException
    {
        Connection connection;
        InputStream is;
        OutputStream os;

        try {
            connection = Connector.open (proxy_url);
            is = ((InputConnection)connection).openInputStream ();
            os = ((OutputConnection)connection).openOutputStream ();
        } catch (java.io.IOException e) {
            throw new OxpProxyConnectionException ();
        }

        /* authentification mode */

        int init_request_size = (username == null || username.length () == 0) ? 3 : 4;

        // A null or empty username gives a 3-byte greeting offering only method 0x00; otherwise
        // the greeting is 4 bytes and offers 0x00 and 0x02. The proxy's answer is 2 bytes: version
        // and chosen method.
        ByteBuffer proxy_request = ByteBuffer.allocate (init_request_size);
        ByteBuffer proxy_reply = ByteBuffer.allocate (2);

        if (init_request_size == 3) {

            proxy_request.array ()[0] = (byte)0x05; /* version */
            proxy_request.array ()[1] = (byte)0x01; /* number of methods */
            proxy_request.array ()[2] = (byte)0x00; /* no authentification */

        } else {

            proxy_request.array ()[0] = (byte)0x05; /* version */
            proxy_request.array ()[1] = (byte)0x02; /* number of methods */
            proxy_request.array ()[2] = (byte)0x00; /* no authentification */
            proxy_request.array ()[3] = (byte)0x02; /* username/password */
        }

        // The flush pushes any buffered greeting bytes out before the blocking read below waits
        // for the answer.
        os.write (proxy_request.array ());
        os.flush ();

        // A stream read may return fewer bytes than requested, so this loop keeps reading at the
        // current position until read_left reaches zero; a negative count means the stream ended
        // and becomes EOFException. Every later reply is read with the same loop.
        for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
            if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                throw new java.io.EOFException ();

            proxy_reply.position (proxy_reply.position () + transferred);
        }
        
        if (proxy_reply.array ()[0] != (byte)0x05)
            throw new java.io.IOException ("SOCKS5: Invalid reply signature");

        // Only 0x00 (no authentication) and 0x02 (username/password) are accepted as the chosen
        // method.
        if (proxy_reply.array ()[1] != 0x00 &&
            proxy_reply.array ()[1] != 0x02)
            throw new java.io.IOException ("SOCKS5: Unknown authentification mode");

        /* authentification */

        if (proxy_reply.array ()[1] == 0x02) {

            // Three bytes for the version and the two length bytes, plus both strings: username
            // "bob" with password "pw" gives 8 bytes, 0x01, 3, b, o, b, 2, p, w. A null password
            // counts as length 0.
            int auth_request_size = 3 + username.length () +    /* username */
                                        (password == null ? 0 : password.length ());    /* password */

            // idx walks the request after the version byte. Each length byte is written and tested
            // in one expression, and its copy loop runs only when the length is nonzero. Each char
            // is cast to byte, which keeps its low 8 bits.
            int idx = 1;
            proxy_request = ByteBuffer.allocate (auth_request_size); /* version + username length + username + password length + password */
            proxy_reply = ByteBuffer.allocate (2); /* version + status */

            proxy_request.array ()[0] = (byte)0x01; /* subnegotiation version */

            if ((proxy_request.array ()[idx++] = (byte)username.length ()) != 0x00)
                for (int i = 0; i < username.length (); i++)
                    proxy_request.array ()[idx++] = (byte)username.charAt (i);

            if ((proxy_request.array ()[idx++] = (byte)(password == null ? 0 : password.length ())) != 0x00)
                for (int i = 0; i < password.length (); i++)
                    proxy_request.array ()[idx++] = (byte)password.charAt (i);

            os.write (proxy_request.array ());
            os.flush ();


            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

            // The subnegotiation reply must carry version 0x01 and status 0x00; any other status
            // means the proxy rejected the credentials.
            if (proxy_reply.array ()[0] != (byte)0x01)
                throw new java.io.IOException ("SOCKS5: Invalid reply signature");

            if (proxy_reply.array ()[1] != 0x00)
                throw new java.io.IOException ("SOCKS5: Authentification failed");
        }

        // The CONNECT request is 10 bytes: 4 header bytes, the 4 address bytes in the given order,
        // then 2 port bytes, high byte first. Port 8080 (0x1F90) is sent as 0x1F, then 0x90.
        proxy_request = ByteBuffer.allocate (4 + 4 + 2);
        proxy_reply = ByteBuffer.allocate (4); /* version + status + reserved + address type */

        proxy_request.array ()[0] = (byte)0x05; /* version */
        proxy_request.array ()[1] = (byte)0x01; /* connect */
        proxy_request.array ()[2] = (byte)0x00; /* reserved */
        proxy_request.array ()[3] = (byte)0x01; /* ipv4 */
        proxy_request.array ()[4] = remote_ip_address[0]; /* ipv4 address */
        proxy_request.array ()[5] = remote_ip_address[1];
        proxy_request.array ()[6] = remote_ip_address[2];
        proxy_request.array ()[7] = remote_ip_address[3];
        // remote_port is widened to int with sign extension before the shift, so the 0xFF mask is
        // what leaves only the wanted 8 bits. Port 0x9000 becomes 0xFFFF9000, shifts to 0x00FFFF90
        // and masks to 0x90.
        proxy_request.array ()[8] = (byte)((remote_port >>> 8)&0xFF); /* port */
        proxy_request.array ()[9] = (byte)((remote_port >>> 0)&0xFF);

        os.write (proxy_request.array ());
        os.flush ();

        for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
            if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                throw new java.io.EOFException ();

            proxy_reply.position (proxy_reply.position () + transferred);
        }
        
        // The reply header is version, status, reserved and address type; a status other than 0x00
        // means the proxy did not connect to the target.
        if (proxy_reply.array ()[0] != (byte)0x05)
            throw new java.io.IOException ("SOCKS5: Invalid reply signature");

        if (proxy_reply.array ()[1] != (byte)0x00)
            throw new java.io.IOException ("SOCKS5: Failed to connect");

        // The rest of the reply is the bound address and port, sized by the address type: 0x01 is
        // 4+2 bytes, 0x03 is a length byte followed by that many name bytes plus 2, and 0x04 is
        // 16+2. These bytes are read only to consume them from the stream; nothing keeps them.
        if (proxy_reply.array ()[3] == (byte)0x01) {
            proxy_reply = ByteBuffer.allocate (4 + 2);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

        } else if (proxy_reply.array ()[3] == (byte)0x03) {

            proxy_reply = ByteBuffer.allocate (1);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

            if (proxy_reply.array ()[0] != (byte)0x00) {
                // The length byte is masked to unsigned before sizing: a length byte of 0xC8 reads
                // as 200, so 202 bytes are drained.
                proxy_reply = ByteBuffer.allocate ((proxy_reply.array ()[0] & 0x000000FF) + 2);

                for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                    if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                        throw new java.io.EOFException ();

                    proxy_reply.position (proxy_reply.position () + transferred);
                }
            }

        } else if (proxy_reply.array ()[3] == (byte)0x04) {

            proxy_reply = ByteBuffer.allocate (16 + 2);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

        } else {

            // Any other address type leaves the length of the rest of the reply unknown, so the
            // handshake stops here.
            throw new java.io.IOException ("SOCKS5: Unknown address type");

        }


        // The handover happens only after the whole reply has been consumed, so the multiplexer's
        // first read gets data from the target and not leftover proxy bytes.
        OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer ();
        multiplexer.setupConnection (connection, is, os);

        return multiplexer;
    }

    /**
     * Same handshake as the IPv4 variant, but the CONNECT request names the target by host name
     * with address type 0x03, so the proxy is the one that resolves it.
     */
    public static OxpStreamMultiplexer connectSocks5 (String remote_dns_name, short remote_port, String proxy_url, String username, String password) throws java.io.IOException
    {
        Connection connection;
        InputStream is;
        OutputStream os;

        try {
            connection = Connector.open (proxy_url);
            is = ((InputConnection)connection).openInputStream ();
            os = ((OutputConnection)connection).openOutputStream ();
        } catch (java.io.IOException e) {
            // Open failures are reported as OxpProxyConnectionException, as in the IPv4 variant.
            throw new OxpProxyConnectionException ();
        }

        /* authentification mode */

        int init_request_size = (username == null || username.length () == 0) ? 3 : 4;

        // The greeting, with 0x00 alone or 0x00 and 0x02 offered depending on the username,
        // matches the IPv4 variant byte for byte.
        ByteBuffer proxy_request = ByteBuffer.allocate (init_request_size);
        ByteBuffer proxy_reply = ByteBuffer.allocate (2);

        if (init_request_size == 3) {

            proxy_request.array ()[0] = (byte)0x05; /* version */
            proxy_request.array ()[1] = (byte)0x01; /* number of methods */
            proxy_request.array ()[2] = (byte)0x00; /* no authentification */

        } else {

            proxy_request.array ()[0] = (byte)0x05; /* version */
            proxy_request.array ()[1] = (byte)0x02; /* number of methods */
            proxy_request.array ()[2] = (byte)0x00; /* no authentification */
            proxy_request.array ()[3] = (byte)0x02; /* username/password */
        }

        os.write (proxy_request.array ());
        os.flush ();

        // Reads the 2-byte method answer with the same short-read loop used for every reply.
        for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
            if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                throw new java.io.EOFException ();

            proxy_reply.position (proxy_reply.position () + transferred);
        }
        
        if (proxy_reply.array ()[0] != (byte)0x05)
            throw new java.io.IOException ("SOCKS5: Invalid reply signature");

        if (proxy_reply.array ()[1] != 0x00 &&
            proxy_reply.array ()[1] != 0x02)
            throw new java.io.IOException ("SOCKS5: Unknown authentification mode");

        /* authentification */

        if (proxy_reply.array ()[1] == 0x02) {

            int auth_request_size = 3 + username.length () +    /* username */
                                        (password == null ? 0 : password.length ());    /* password */

            int idx = 1;
            // The subnegotiation layout is identical to the IPv4 variant: version 0x01, username
            // length and bytes, then password length and bytes.
            proxy_request = ByteBuffer.allocate (auth_request_size); /* version + username length + username + password length + password */
            proxy_reply = ByteBuffer.allocate (2); /* version + status */

            proxy_request.array ()[0] = (byte)0x01; /* subnegotiation version */

            if ((proxy_request.array ()[idx++] = (byte)username.length ()) != 0x00)
                for (int i = 0; i < username.length (); i++)
                    proxy_request.array ()[idx++] = (byte)username.charAt (i);

            if ((proxy_request.array ()[idx++] = (byte)(password == null ? 0 : password.length ())) != 0x00)
                for (int i = 0; i < password.length (); i++)
                    proxy_request.array ()[idx++] = (byte)password.charAt (i);

            os.write (proxy_request.array ());
            os.flush ();


            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

            // The subnegotiation must succeed with version 0x01 and status 0x00 before the CONNECT
            // request is sent.
            if (proxy_reply.array ()[0] != (byte)0x01)
                throw new java.io.IOException ("SOCKS5: Invalid reply signature");

            if (proxy_reply.array ()[1] != 0x00)
                throw new java.io.IOException ("SOCKS5: Authentification failed");
        }

        // The size is 4 header bytes, one length byte, the name, and 2 port bytes. An 11-character
        // name gives 18 bytes, with the name at indices 5 to 15 and the port at 16 and 17.
        int connect_request_size = 4 +              /* version + command + reserved + address type */
                                    (1 + remote_dns_name.length ()) +   /* dns */
                                    2;                                  /* port */

        proxy_request = ByteBuffer.allocate (connect_request_size);
        proxy_reply = ByteBuffer.allocate (4); /* version + status + reserved + address type */

        proxy_request.array ()[0] = (byte)0x05; /* version */
        proxy_request.array ()[1] = (byte)0x01; /* connect */
        proxy_request.array ()[2] = (byte)0x00; /* reserved */
        proxy_request.array ()[3] = (byte)0x03; /* dns */
        // The length byte holds remote_dns_name.length() cast to byte.
        proxy_request.array ()[4] = (byte)remote_dns_name.length (); /* address length */
        // The port bytes go at the last two indices, computed from the size because the name
        // length moves them; the high byte comes first.
        proxy_request.array ()[connect_request_size - 2] = (byte)((remote_port >>> 8)&0xFF); /* port */
        proxy_request.array ()[connect_request_size - 1] = (byte)((remote_port >>> 0)&0xFF);

        // j starts at 5, just after the header and the length byte. Each char contributes its low
        // 8 bits.
        for (int i = 0, j = 5; i < remote_dns_name.length (); i++, j++)
            proxy_request.array ()[j] = (byte)remote_dns_name.charAt (i);

        os.write (proxy_request.array ());
        os.flush ();

        for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
            if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                throw new java.io.EOFException ();

            proxy_reply.position (proxy_reply.position () + transferred);
        }
        
        // Version 0x05 and status 0x00 are required, as in the IPv4 variant.
        if (proxy_reply.array ()[0] != (byte)0x05)
            throw new java.io.IOException ("SOCKS5: Invalid reply signature");

        if (proxy_reply.array ()[1] != (byte)0x00)
            throw new java.io.IOException ("SOCKS5: Failed to connect");

        // The bound address is drained by address type exactly as in the IPv4 variant, so the
        // stream ends up at the first byte from the target.
        if (proxy_reply.array ()[3] == (byte)0x01) {
            proxy_reply = ByteBuffer.allocate (4 + 2);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

        } else if (proxy_reply.array ()[3] == (byte)0x03) {

            proxy_reply = ByteBuffer.allocate (1);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

            if (proxy_reply.array ()[0] != (byte)0x00) {
                // The masked length plus 2 port bytes sets how many bytes to drain.
                proxy_reply = ByteBuffer.allocate ((proxy_reply.array ()[0] & 0x000000FF) + 2);

                for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                    if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                        throw new java.io.EOFException ();

                    proxy_reply.position (proxy_reply.position () + transferred);
                }
            }

        } else if (proxy_reply.array ()[3] == (byte)0x04) {

            proxy_reply = ByteBuffer.allocate (16 + 2);

            for (int read_left = proxy_reply.remaining (), transferred; read_left > 0; read_left -= transferred) {
                if ((transferred = is.read (proxy_reply.array (), proxy_reply.position (), proxy_reply.remaining ())) < 0)
                    throw new java.io.EOFException ();

                proxy_reply.position (proxy_reply.position () + transferred);
            }

        } else {

            // An unknown address type aborts, since the remaining reply length cannot be derived.
            throw new java.io.IOException ("SOCKS5: Unknown address type");

        }


        // The multiplexer gets the connection only after the proxy's reply has been fully
        // consumed.
        OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer ();
        multiplexer.setupConnection (connection, is, os);

        return multiplexer;
    }
}
