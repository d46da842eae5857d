/*
 * Converts a JSON object into an XML string under a Root element. The constructor parses the text,
 * and convert writes the Root tags around a recursive walk. In that walk classify dispatches to
 * the object, array and primitive converters, which all append to one shared StringBuilder in
 * document order.
 */
package com.dorvador.rpc.mgr.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

public class JsonToXml {
    private static final String FL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String ES = "<{0}{1}>";
    private static final String EE = "</{0}>";
    private static final String DF = "";
    private static final String ARRT = " {0}=\"{1}\"";
    private static final String RT = "Root";

    /**
     * The builder starts with the XML declaration, so convert's output begins with it.
     */
    private StringBuilder sb = new StringBuilder(FL);

    private String json;
    private JsonElement jsonObject;

    public JsonToXml(String json) {
        this.json = json;
        // Input that is not a JSON object, such as a top-level array, fails here because
        // getAsJsonObject throws.
        this.jsonObject = new JsonParser().parse(json).getAsJsonObject();
    }

    public String convert() {
        sb.append(format(RT, false));
        // Top-level members get their own tags, so {"a":{"b":"x&y"},"c":[1,2]} becomes
        // <Root><a><b>x&amp;y</b></a><c>1</c><c>2</c></Root> after the declaration.
        classify(jsonObject, null, false);
        sb.append(format(RT, true));
        return sb.toString();
    }

    /**
     * wrap says whether to wrap the element in name tags. Arrays are never wrapped themselves; each
     * item takes the array's key instead, so {"a":[1,2]} becomes <a>1</a><a>2</a>.
     */
    private void classify(JsonElement e, String name, boolean wrap) {
        if (wrap) {
            sb.append(format(name, false));
        }
        if (e.isJsonArray()) {
            convertJsonArray(e.getAsJsonArray(), name);
        } else if (e.isJsonObject()) {
            convertJsonObject(e.getAsJsonObject());
        } else if (e.isJsonPrimitive()) {
            convertJsonPrimitive(e.getAsJsonPrimitive());
        }
        // A JSON null matches no branch above, so a null member yields an empty pair of tags such
        // as <k></k>.
        if (wrap) {
            sb.append(format(name, true));
        }
    }

    private void convertJsonArray(JsonArray e, String name) {
        for (int i = 0; i < e.size(); i++) {
            JsonElement arrayElement = e.get(i);
            // A nested array item is wrapped as well, so [[1]] under key c becomes
            // <c><c>1</c></c>, and an empty array writes nothing.
            classify(arrayElement, name, true);
        }

    }

    private void convertJsonObject(JsonObject e) {
        Set<Map.Entry<String, JsonElement>> set = e.entrySet();
        for (Map.Entry<String, JsonElement> s : set) {
            JsonElement je = s.getValue();
            classify(je, s.getKey(), !je.isJsonArray());
        }
    }

    private void convertJsonPrimitive(JsonPrimitive e) {
        // getAsString gives numbers and booleans their plain text form, for example 1 or true.
        sb.append(escape(e.getAsString()));
    }

    /** 转义XML文本中的特殊字符 */
    private static String escape(String text) {
        // Only &, < and > are replaced; every other character is copied as is.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds an opening tag with optional attributes, or a closing tag when isEnd is true. Pairs
     * with a null key or value are skipped, and attributes are ignored for closing tags.
     */
    private String format(String name, boolean isEnd, Pair<String, String>... attr) {
        String at = DF;
        if (attr != null && attr.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Pair<String, String> p : attr) {
                if (p.getKey() != null && p.getValue() != null) {
                    sb.append(MessageFormat.format(ARRT, p.getKey(), p.getValue()));
                }
            }
            at = sb.toString();
        }
        String result;
        if (!isEnd) {
            result = MessageFormat.format(ES, name, at);
        } else {
            result = MessageFormat.format(EE, name);
        }
        return result;
    }

    class Pair<K,V>{
        private K k;
        private V v;

        Pair(K k,V v){
            this.k = k;
            this.v = v;
        }

        K getKey(){
            return k;
        }

        V getValue(){
            return v;
        }
    }


}
