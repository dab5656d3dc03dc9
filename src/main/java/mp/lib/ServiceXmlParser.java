/*
 * Turns the payment server's service XML into a Service in a single pull-parser pass. Each
 * <service> start tag opens a Bundle of its attributes with an empty price list, dropped at once
 * if its mcc or mnc names another network than the SIM. Later <price> and <text> elements fill the
 * open Bundle. The first </service> end tag reached while a Bundle is open fixes the result, and
 * start tags after that are ignored. An <error> element read before that point aborts with the
 * server's code.
 */
package mp.lib;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import mp.lib.model.Service;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a service from the payment server's XML: &lt;service&gt; attributes and &lt;text
 * name="..."&gt; elements, a &lt;price&gt; element per price point, and &lt;error code="..."&gt;
 * for a refusal. A file may list several services (&lt;services&gt;); the first whose mcc and
 * mnc match the SIM, or that names none, is taken.
 */
public class ServiceXmlParser {
    private final Context context;
    private final String serviceId;
    private final String serviceName;
    private final DeviceInfo.SimInfo simInfo;

    public ServiceXmlParser(Context context, String serviceId, String serviceName, DeviceInfo.SimInfo simInfo) {
        this.context = context;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.simInfo = simInfo;
    }

    /** The service, or null when none is for this SIM. */
    public Service parse(InputStream in) throws ServiceException {
        Bundle found = null;
        Bundle current = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Once a service is found, start tags are no longer handled, but the loop still
                // runs to the end of the document.
                if (event != XmlPullParser.START_TAG || found != null) {
                    if (event == XmlPullParser.END_TAG && "service".equals(parser.getName()) && current != null) {
                        found = current;
                    }
                    continue;
                }
                String tag = parser.getName();
                if ("error".equals(tag)) {
                    // A missing or non-numeric code attribute raises NumberFormatException, which
                    // the generic catch below turns into code -2 with xmlInvalid set.
                    int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
                    throw new ServiceException(false, code, parser.nextText());
                } else if ("service".equals(tag)) {
                    current = attributes(parser);
                    current.putParcelableArrayList("prices", new ArrayList<Bundle>());
                    // Example: a service with mnc "01" while the SIM reports "02" sets current to
                    // null, so its price and text children are skipped until the next <service>. A
                    // service with no mcc or mnc attribute matches any SIM.
                    if (!matches(current.getString("mcc"), simInfo.getMcc()) || !matches(current.getString("mnc"), simInfo.getMnc())) {
                        current = null;
                    }
                } else if (current != null && "price".equals(tag)) {
                    current.getParcelableArrayList("prices").add(attributes(parser));
                } else if (current != null && "text".equals(tag)) {
                    // Each text is stored under its name attribute, so a text named id or name
                    // fills the keys checked after parsing.
                    current.putString(parser.getAttributeValue(null, "name"), parser.nextText());
                }
            }
        } catch (ServiceException e) {
            // Server refusals are rethrown unchanged, so they keep their own code instead of
            // becoming -2.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as malformed XML, a read error or a bad number, becomes code
            // -2 with xmlInvalid set.
            throw new ServiceException(true, -2, "Service XML is not valid: " + e.getMessage());
        }
        if (found == null) {
            return null;
        }
        // The constructor's id and name are used only when neither an attribute nor a text gave
        // one. ServiceRequest passes a null name.
        if (found.getString("id") == null) {
            found.putString("id", serviceId);
        }
        if (found.getString("name") == null) {
            found.putString("name", serviceName);
        }
        return new Service(context, found);
    }

    /**
     * A null wanted value means the service names no network and so matches every SIM.
     */
    private static boolean matches(String wanted, String actual) {
        return wanted == null || wanted.equals(actual);
    }

    /**
     * Copies every attribute of the current tag as a string under its attribute name.
     */
    private static Bundle attributes(XmlPullParser parser) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            bundle.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return bundle;
    }
}
