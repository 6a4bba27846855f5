/*
 * Reads whole streams into byte arrays and writes bytes or XML text back out. XML is decoded and
 * encoded with the charset that the XmlBeans sniffers detect in the document. Both write methods
 * close the output stream they are given.
 */
package workshop.xml.mapper.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.apache.xmlbeans.impl.common.IOUtil;
import org.apache.xmlbeans.impl.common.SniffedXmlInputStream;
import org.apache.xmlbeans.impl.common.SniffedXmlReader;

public class IOUtils {

    public static byte[] load(InputStream in) throws Exception {

        // Copies until the end of the stream into a buffer that starts at 4096 bytes and grows as
        // needed; the caller still has to close the input.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        IOUtil.copyCompletely(in, out);
        return out.toByteArray();
    }

    public static byte[] loadMFL(InputStream in) throws Exception {

        return load(in);
    }

    public static String loadXML(InputStream in) throws Exception {

        byte[] data = load(in);

        // The sniffer reads the bytes from a separate in-memory stream, so the data array stays
        // whole for decoding with the detected charset.
        SniffedXmlInputStream input = new SniffedXmlInputStream(new ByteArrayInputStream(data));
        String encoding = input.getXmlEncoding();

        return new String(data, encoding);
    }

    public static void writeMFL(byte[] mfl, OutputStream out) throws Exception {

        out.write(mfl);
        // After this close the caller can no longer write to the stream.
        out.close();
    }

    public static void writeXML(String xml, OutputStream out) throws Exception {

        SniffedXmlReader sniff = new SniffedXmlReader(new StringReader(xml));
        String encoding = sniff.getXmlEncoding();
        
        // Falls back to UTF-8 when the text carries no detectable encoding.
        if (encoding == null) {
            encoding = "UTF-8";
        }

        out.write(xml.getBytes(encoding));
        out.close();
    }
}
