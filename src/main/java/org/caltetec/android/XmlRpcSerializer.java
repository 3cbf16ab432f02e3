/*
 * Converts between Java values and XML-RPC documents. methodCall and methodResponse build text
 * with writeValue, which maps each Java type to its tag and recurses into arrays and structs.
 * parse walks an XmlPull parser from the root: a methodCall yields XmlRpcRequest, a fault yields
 * XMLRPCFault, and a response yields its first param. readParams, readValue and readTyped each
 * leave the parser on the end tag of what they read, so each caller steps on with nextTag.
 */
package org.caltetec.android;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * XML-RPC text: methodCall and methodResponse documents written from Java values, and parsed back
 * with XmlPull. A struct reads as HashMap, an array as Object[], nil as null.
 */
public final class XmlRpcSerializer {
    /**
     * No time zone in the text; formatting and parsing both use SimpleDateFormat's default zone.
     */
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private XmlRpcSerializer() {
    }

    public static String methodCall(String method, Object[] params) throws IOException {
        // The method name is escaped like any string so markup characters can't break the
        // document.
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>");
        out.append(escape(method)).append("</methodName><params>");
        // Null params gives an empty params element.
        if (params != null) {
            for (Object param : params) {
                out.append("<param>");
                writeValue(out, param);
                out.append("</param>");
            }
        }
        return out.append("</params></methodCall>").toString();
    }

    /**
     * An XMLRPCFault is written as a fault, any other value as the single param.
     */
    public static String methodResponse(Object result) throws IOException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><methodResponse>");
        // The faultCode and faultString keys are the ones parse reads back.
        if (result instanceof XMLRPCFault) {
            XMLRPCFault fault = (XMLRPCFault) result;
            HashMap<String, Object> struct = new HashMap<>();
            struct.put("faultCode", fault.getFaultCode());
            // A null message is written as nil.
            struct.put("faultString", fault.getMessage());
            out.append("<fault>");
            writeValue(out, struct);
            out.append("</fault>");
        } else {
            out.append("<params><param>");
            writeValue(out, result);
            out.append("</param></params>");
        }
        return out.append("</methodResponse>").toString();
    }

    /**
     * @return an {@link XmlRpcRequest} for a methodCall, an {@link XMLRPCFault} for a fault
     *     response, else the response's value
     */
    public static Object parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag passes the prolog and whitespace to the root's start tag.
        parser.nextTag();
        String root = parser.getName();
        if ("methodCall".equals(root)) {
            String methodName = null;
            ArrayList<Object> params = new ArrayList<>();
            // Each child up to </methodCall> is read: methodName by name, anything else as params,
            // which readParams requires to be <params>; methodName stays null when absent.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("methodName".equals(parser.getName())) {
                    methodName = parser.nextText().trim();
                } else {
                    readParams(parser, params);
                }
            }
            return new XmlRpcRequest(methodName, params);
        }
        if (!"methodResponse".equals(root)) {
            throw new XmlPullParserException("Not XML-RPC: " + root, parser, null);
        }
        // Moves to either <fault> or <params>.
        parser.nextTag();
        if ("fault".equals(parser.getName())) {
            parser.nextTag();
            Map<?, ?> fault = (Map<?, ?>) readValue(parser);
            // The casts need faultString as a string and faultCode as an int; another type throws
            // ClassCastException, and a missing faultCode throws on unboxing.
            return new XMLRPCFault((String) fault.get("faultString"), (Integer) fault.get("faultCode"));
        }
        ArrayList<Object> params = new ArrayList<>();
        readParams(parser, params);
        // Empty params reads as null, the same as a nil value.
        return params.isEmpty() ? null : params.get(0);
    }

    private static void readParams(XmlPullParser parser, ArrayList<Object> params)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "params");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Steps from <param> into <value>; after readValue the next nextTag lands on </param>.
            parser.nextTag();
            params.add(readValue(parser));
            parser.nextTag();
        }
    }

    /**
     * From the start tag of a value to its end tag; text without a type tag is a string.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "value");
        // <value></value> goes straight to its end tag and reads as the empty string; whitespace
        // before a type tag is read and dropped.
        String text = "";
        int event = parser.next();
        if (event == XmlPullParser.TEXT) {
            text = parser.getText();
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG) {
            return text;
        }
        Object value = readTyped(parser);
        // readTyped stops on the type's end tag; this steps to </value>.
        parser.nextTag();
        return value;
    }

    private static Object readTyped(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getName();
        switch (type) {
            case "i4":
            case "int":
                // i4 and int both give Integer; a number outside int range throws
                // NumberFormatException.
                return Integer.valueOf(parser.nextText().trim());
            case "boolean":
                // Only "1" is true; "true" reads as false.
                return "1".equals(parser.nextText().trim());
            case "string":
                // Strings keep their spaces; the other scalars are trimmed.
                return parser.nextText();
            case "double":
                return Double.valueOf(parser.nextText().trim());
            case "dateTime.iso8601":
                try {
                    // A new formatter each call, as SimpleDateFormat keeps mutable state while
                    // parsing.
                    return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(parser.nextText().trim());
                } catch (ParseException e) {
                    throw new XmlPullParserException(e.getMessage(), parser, e);
                }
            case "base64":
                // DEFAULT also accepts base64 broken across lines.
                return Base64.decode(parser.nextText(), Base64.DEFAULT);
            case "nil":
                // nextText on <nil/> leaves the parser on its end tag.
                parser.nextText();
                return null;
            case "struct":
                HashMap<String, Object> struct = new HashMap<>();
                // Each <member> is read up to </struct>; name and value may come in either order,
                // a member with no value stores null, and a repeated name keeps the last value.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String name = null;
                    Object member = null;
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if ("name".equals(parser.getName())) {
                            name = parser.nextText();
                        } else {
                            member = readValue(parser);
                        }
                    }
                    struct.put(name, member);
                }
                return struct;
            case "array":
                ArrayList<Object> items = new ArrayList<>();
                // Steps into <data>; the loop reads each value up to </data>, then one nextTag
                // reaches </array>.
                parser.nextTag();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    items.add(readValue(parser));
                }
                parser.nextTag();
                // Object[] is also what writeValue takes back as an array.
                return items.toArray();
            default:
                throw new XmlPullParserException("Unknown XML-RPC type: " + type, parser, null);
        }
    }

    private static void writeValue(StringBuilder out, Object value) throws IOException {
        out.append("<value>");
        if (value == null) {
            out.append("<nil/>");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Boolean) {
            out.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof String) {
            out.append("<string>").append(escape((String) value)).append("</string>");
        } else if (value instanceof Double || value instanceof Float) {
            // Float widens to double, e.g. 1.5f is written as 1.5.
            out.append("<double>").append(((Number) value).doubleValue()).append("</double>");
        } else if (value instanceof Date) {
            out.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value))
                    .append("</dateTime.iso8601>");
        } else if (value instanceof byte[]) {
            // NO_WRAP keeps the encoded bytes on one line.
            out.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</base64>");
        } else if (value instanceof Object[] || value instanceof Collection) {
            out.append("<array><data>");
            // A Collection is turned into an array so both forms share the loop; parse returns
            // Object[] for either.
            for (Object item : value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray()) {
                writeValue(out, item);
            }
            out.append("</data></array>");
        } else if (value instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a numeric key 7 reads back as "7" and a null
                // key as "null".
                out.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                writeValue(out, member.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else {
            throw new IOException("No XML-RPC type for " + value.getClass().getName());
        }
        out.append("</value>");
    }

    private static String escape(String text) {
        // & is replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
