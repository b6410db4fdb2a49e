package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import nc.NewsCopier;

/**
 * Downloads a file over HTTP into the store.
 */
public final class ImageDownloader {
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** The HTTP status of the last download, 0 when no answer came. */
    public int responseCode = 0;
    /** Set from another thread to end the download; nothing is stored then. */
    public boolean cancelled = false;

    /**
     * GETs src through the connection chosen in the settings, with Basic authentication when a
     * user name is given, and stores the body at dst. True on HTTP 200 with the body stored.
     */
    public final boolean download(String src, String dst, String userName, String password) {
        HttpConnection connection = null;
        InputStream input = null;
        responseCode = 0;
        try {
            connection = (HttpConnection) Connector.open(src + connectionSuffix());
            if ((userName != null) && (userName.length() > 0)) {
                connection.setRequestProperty("Authorization",
                        "Basic " + base64(userName + ":" + password));
            }
            responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                return false;
            }
            input = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count = input.read(buffer);
            while ((count != -1) && !cancelled) {
                body.write(buffer, 0, count);
                count = input.read(buffer);
            }
            return !cancelled && ContentFilter.write(dst, body.toByteArray());
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 0 MDS: none; 2 direct TCP/IP: deviceside; 1 WAP: deviceside and the gateway.
     */
    private static String connectionSuffix() {
        switch (NewsCopier.settings.connectionType) {
        case 1:
            return ";deviceside=true;WapGatewayIP=" + NewsCopier.settings.gatewayIp
                    + ";WapGatewayPort=" + NewsCopier.settings.gatewayPort
                    + ";WapGatewayAPN=" + NewsCopier.settings.gatewayApn;
        case 2:
            return ";deviceside=true";
        default:
            return "";
        }
    }

    private static String base64(String text) {
        byte[] data = text.getBytes();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int bits = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xff;
            }
            for (int j = 0; j < 4; j += 1) {
                result.append((j <= data.length - i)
                        ? BASE64.charAt((bits >> (18 - 6 * j)) & 63) : '=');
            }
        }
        return result.toString();
    }
}
