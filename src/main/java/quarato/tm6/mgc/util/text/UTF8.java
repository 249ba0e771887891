package quarato.tm6.mgc.util.text;

/**
 * UTF-8 decoding for devices whose String(byte[], String) may lack the encoding.
 */
public class UTF8
{
    /**
     * Decodes one, two and three byte sequences; a malformed byte is taken as it stands.
     */
    public static String decode(byte[] data)
    {
        StringBuffer result = new StringBuffer(data.length);
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            if (b >= 0xE0 && b < 0xF0 && i + 2 < data.length) {
                result.append((char)(((b & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F)));
                i += 3;
            } else if (b >= 0xC0 && b < 0xE0 && i + 1 < data.length) {
                result.append((char)(((b & 0x1F) << 6) | (data[i + 1] & 0x3F)));
                i += 2;
            } else {
                result.append((char)b);
                i += 1;
            }
        }
        return result.toString();
    }
}
