/*
 * Sends a GET, or a POST when post data is given, and streams the response body as UTF-8 XML into
 * a SAX ContentHandler. With the compressed flag, the body is read as a zip archive and only its
 * first entry is parsed. SAX errors are only logged, so the request counts as succeeded and the
 * handler may hold partial results. Other failures become IOException, which
 * NetworkRequest.execute retries by feeding the same handler again, so a handler that accumulates
 * state can see repeated events.
 */
package com.alrilio.android.genius.network;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XmlRequest extends NetworkRequest {

    public XmlRequest(String url, ContentHandler parser)
    {
        this(url, null, parser, false);
    }

    public XmlRequest(String url, ContentHandler parser, boolean isCompressed)
    {
        this(url, null, parser, isCompressed);
    }

    public XmlRequest(String url, String postData, ContentHandler parser)
    {
        this(url, postData, parser, false);
    }

    public XmlRequest(String url, String postData, ContentHandler parser, boolean isCompressed)
    {
        super (url, postData, new XmlResponder(parser, isCompressed));
    }

    public static class XmlResponder implements ResponseHandler<Void>
    {
        private ContentHandler mParser;
        private boolean mIsCompressed;

        public XmlResponder (ContentHandler parser, boolean isCompressed)
        {
            mParser = parser;
            mIsCompressed = isCompressed;
        }

        public Void handleResponse (HttpResponse response) throws IOException
        {
            InputStream input = null;
            ZipInputStream zipInput = null;
            try {
                try {
                    input = new BufferedInputStream(response.getEntity().getContent(), 8192);
                    if (mIsCompressed) {
                        zipInput = new ZipInputStream(input);
                        // Only the first entry is parsed, and later entries are ignored.
                        zipInput.getNextEntry();
                        
                        input = zipInput;
                    }

                    // The handler's callbacks run synchronously, on the thread that called
                    // execute.
                    Xml.parse(input, Xml.Encoding.UTF_8, mParser);
                } catch (SAXException e) {
                    Log.w("NetReq", "SAX Error parsing XML", e);
                } catch (Exception e) {
                    Log.e("NetReq","Unable to connect to network",e);
                    // The cause is not attached, so only the log keeps the original error.
                    throw new IOException("Unable to connect to network");
                }
            } finally {
                if (input != null)
                    input.close();
                
                if (zipInput != null)
                    zipInput.close();

                // Releases the entity for connection reuse even when parsing stopped early.
                response.getEntity().consumeContent();
            }

            return null;
        }
    }
}
