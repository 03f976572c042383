/*
 * Repairs and summarises the SMIL part of an MMS PDU body. parseSmil runs the SMIL bytes through a
 * SAX handler that builds a SmilBody of SmilPar slides, each holding SmilElement media references.
 * When the SMIL is missing, createSmilFromBody builds slides straight from the body's parts
 * instead. correctPduSmil2 rebuilds the SMIL when it is empty or names parts that the lookup chain
 * starting at findPartByRef cannot resolve, and writes the result back through the content
 * resolver. getUpdatesFromPduBody2 reads the first slide and reports a slide count, the text part
 * and one preferred media part as three strings.
 */
package addressing;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every member is static, and the nested classes are plain holders, so nothing here keeps state
 * between calls.
 */
public class SmilParser {
    /**
     * Tag names the SAX handler accepts inside a par; a child with any other name is dropped while
     * parsing.
     */
    public static final String[] MEDIA_TAGS = new String[]{"text", "img", "video", "audio", "ref", "ref", "talk", "file"};
    /**
     * Attribute names read by index: 0 is src, 1 is region, 2 is alt.
     */
    public static final String[] MEDIA_ATTRS = new String[]{"src", "region", "alt"};

    /**
     * Places one part into the slide being built and returns the updated bitmask of media kinds
     * already on that slide. If the part's kind bit is not yet set, the part joins the last par
     * and its bit is added. If the bit is already set, the part starts a new par and the mask
     * resets to just that bit. Example: text (0x1), image (0x10), then a second text gives masks
     * 0x1, 0x11 and then 0x1 on a new slide.
     */
    private static int addMediaPart(SmilBody body, PduPart part, int mediaType, int expcetedType, String tag) {
        SmilElement smilElement = new SmilElement();
        smilElement.setPart(part);
        smilElement.setTagName(tag);
        // The location is stripped of XML-special characters because SmilPar.toXml writes src
        // verbatim inside double quotes.
        smilElement.setSrc(removeSpecialChars(part.generateLocation()));
        int newMediaType;
        SmilPar par;
        if ((mediaType & expcetedType) == 0x0) {
            newMediaType = mediaType | expcetedType;
            par = body.getLastPar();
            if(par != null){
                par.addElement(smilElement);
            }
        } else {
            par = new SmilPar();
            par.addElement(smilElement);
            body.addPar(par);
            newMediaType = expcetedType | 0x0;
        }
        return newMediaType;
    }

    /**
     * Returns true whenever it decides the SMIL must be rebuilt, even if the rewrite is not
     * stored. Returns false when no SMIL part exists or the existing SMIL resolves cleanly.
     */
    public static boolean correctPduSmil2(PduBody body, Context context) {
        PduPart smilPart = findSmilPart(body);
        if (smilPart == null) {
            Log.v("SmilSimpleParse", "correctPduSmil(): the smil part is null...");
            return false;
        }
        // The SMIL part is itself one of the body's parts, so createSmilFromBody sees at least one
        // part here and returns a body, not null.
        if (smilPart.getData() == null || smilPart.getData().length == 0) {
            Log.v("SmilSimpleParse", "correctPduSmil(): the smil part data is null, make new smil file...");
            SmilBody smilBody = createSmilFromBody(body);
            // A null head gives the default root layout, so the stored file is a complete document
            // with a head and a body.
            updatePartData(smilPart, new SmilDocument(null, smilBody).toXml().getBytes(), context);
            return true;
        }else{
            SmilBody smil = parseSmil(smilPart.getData());
            if(needsRewrite(body, smil)){
                Log.v("SmilSimpleParse", "correctPduSmil(): the old smil is wrong, so we'll make new smil file...");
                // When rewriting, the old head and anything outside the body are kept, and only
                // the span from the first body start tag through the last body end tag is
                // replaced.
                StringBuilder oldSmlStrBuf = new StringBuilder(new EncodedStringValue(smilPart.getData()).getString());
                SmilBody smilBody = createSmilFromBody(body);
                int replaceStart = oldSmlStrBuf.indexOf("<body>");
                int replaceEnd = oldSmlStrBuf.lastIndexOf("</body>");
                // The replacement runs only when both tags are found, the start tag is not at
                // index 0 and it comes before the end tag; otherwise nothing is written, but the
                // method still reports true.
                if(replaceEnd > replaceStart && replaceStart > 0){
                    oldSmlStrBuf.replace(replaceStart, replaceEnd + "</body>".length(), smilBody.toXml());
                    updatePartData(smilPart, oldSmlStrBuf.toString().getBytes(), context);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Walks the parts in order and sorts each into a slide by its normalised content type. A part
     * whose type matches none of the checks, including the SMIL part itself, is only logged.
     * Returns null for a body with no parts.
     */
    private static SmilBody createSmilFromBody(PduBody body) {
        int bodyPartNum = body.getPartsNum();
        if (bodyPartNum == 0) {
            Log.v("SmilSimpleParse", "createByPduBody(): make new siml, but partsNum is " + bodyPartNum);
            return null;
        }
        SmilBody smilBody = new SmilBody();
        // An empty first par is created up front so that addMediaPart always finds a last par when
        // the mask is still 0.
        smilBody.addPar(new SmilPar());

        int mediaType = 0;
        for (int i = 0; i < bodyPartNum; ++i) {
            PduPart part = body.getPart(i);
            String contentType = getContentTypeNormalized(part);
            // The first two comparisons are case-sensitive and the xhtml one ignores case, so
            // "TEXT/PLAIN" falls through to the later checks.
            if (contentType.equals("text/plain") || contentType.equalsIgnoreCase("application/vnd.wap.xhtml+xml") || contentType.equals("text/html")) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x1, "text");
            } else if (ContentType.isImageType(contentType)) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x10, "img");
            } else if (ContentType.isVideoType(contentType)) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x100, "video");
            } else if (ContentType.isAudioType(contentType)) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x1000, "audio");
            } else if (isRefType(contentType)) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x10000, "ref");
            } else if (isTalkType(contentType)) {
                mediaType = addMediaPart(smilBody, part, mediaType, 0x100000, "talk");
            } else {
                Log.w("SmilSimpleParse", "createByPduBody(): unsupport media type");
            }
        }
        return smilBody;
    }

    /**
     * isRefType and isTalkType are vendor additions to ContentType that the platform's class does
     * not have. A "ref" part is an attachment that is no text, image, video or audio: a vCard, a
     * vCalendar or another application type (SMIL itself excepted).
     */
    private static boolean isRefType(String contentType) {
        // Lowercasing first makes the checks case-insensitive; the "text/x-v" prefix covers both
        // text/x-vcard and text/x-vcalendar.
        String type = contentType.toLowerCase();
        return type.startsWith("text/x-v") || ContentType.TEXT_VCARD.equals(type)
                || ContentType.TEXT_VCALENDAR.equals(type)
                || (type.startsWith("application/") && !ContentType.APP_SMIL.equals(type));
    }

    /**
     * A "talk" part is a voice message in the vendor's own content type, whose name carries
     * "talk".
     */
    private static boolean isTalkType(String contentType) {
        return contentType.toLowerCase().contains("talk");
    }

    /**
     * Example: "a&b<1>.jpg" becomes "ab1.jpg". Characters are removed, not escaped, so the result
     * may no longer match the part's own location.
     */
    public static String removeSpecialChars(String input) {
        return input.replaceAll("&", "").replaceAll("<", "").replaceAll(">", "").replaceAll("\"", "").replaceAll("'", "");
    }

    /**
     * Resolves a SMIL src to a body part. A "cid:" reference is looked up by Content-ID wrapped in
     * angle brackets. Any other value is tried as name, then file name, then content location,
     * then the same three lookups on the name without its extension. If all of these fail,
     * findPartFallback runs a broader search; a null src reaches the fallback and yields null.
     */
    private static PduPart findPartByRef(PduBody body, String src) {
        PduPart part = null;
        if (src != null) {
            // Entities are decoded before matching, so "a&amp;b.jpg" is looked up as "a&b.jpg".
            src = unescapeXml(src);
            if (src.startsWith("cid:")) {
                String contentId = src.substring(4);
                // Example: "cid:img01" is looked up as "<img01>", while "cid:<img01>" is used
                // unchanged.
                if (contentId.length() > 0 && contentId.charAt(0) != '<') {
                    contentId = "<" + contentId + ">";
                }
                part = body.getPartByContentId(contentId);
            } else {
                part = body.getPartByName(src);
                if (part == null) {
                    part = body.getPartByFileName(src);
                    if (part == null) {
                        part = body.getPartByContentLocation(src);
                        if (part == null) {
                            part = findPartByBaseName(body, src);
                        }
                    }
                }
            }
        }
        if (part == null) {
            return findPartFallback(body, src);
        }
        return part;
    }

    /**
     * A part already attached to the element, as set by addMediaPart, wins. Elements that came
     * from parsing carry none and are resolved by their src.
     */
    private static PduPart findPartForElement(SmilElement e, PduBody body, String src) {
        PduPart prt = e.getPart();
        if (prt == null) {
            prt = findPartByRef(body, src);
        }
        return prt;
    }

    /**
     * Example: "photo.jpg" retries the name, file name and content location lookups with "photo".
     * Returns null when there is no dot or the dot is the first character, as in ".jpg".
     */
    private static PduPart findPartByBaseName(PduBody body, String src) {
        int dotIndex = src.lastIndexOf(".");
        if (dotIndex < 1) {
            return null;
        }
        String base = src.substring(0, dotIndex);
        PduPart part = body.getPartByName(base);
        if (part == null) {
            part = body.getPartByFileName(base);
            if (part == null) {
                part = body.getPartByContentLocation(base);
            }
        }
        return part;
    }

    /**
     * Last resort lookup that tries forms of the src the main chain does not, returning the first
     * part found or null.
     */
    private static PduPart findPartFallback(PduBody body, String src) {
        PduPart prt = null;
        if (src != null) {
            src = unescapeXml(src);
            if (src.startsWith("cid:")) {
                src = src.substring(4);
                if (src.length() > 0 && src.charAt(0) != '<') {
                    src = "<" + src + ">";
                }
                prt = body.getPartByContentId(src);
                // Example for "cid:pic.jpg": "<pic.jpg>" has already failed, so the code tries
                // "pic.jpg", then "pic", then "<pic>" as Content-IDs.
                if (prt == null && src.lastIndexOf(".") > 0) {
                    src = src.substring(1, src.length() - 1);
                    prt = body.getPartByContentId(src);
                    if (prt != null) {
                        return prt;
                    }
                    src = src.substring(0, src.lastIndexOf("."));
                    prt = body.getPartByContentId(src);
                    if (prt != null) {
                        return prt;
                    }
                    src = String.format("<%s>", new Object[]{src});
                    prt = body.getPartByContentId(src);
                }
            } else {
                // A plain src written as "<name>" has its first and last characters removed before
                // the name lookups.
                if (src.length() > 0 && src.charAt(0) == '<') {
                    src = src.substring(1, src.length() - 1);
                }
                prt = body.getPartByName(src);
                if (prt == null) {
                    prt = body.getPartByFileName(src);
                    if (prt == null) {
                        prt = body.getPartByContentLocation(src);
                    }
                }
                if (prt == null && src.lastIndexOf(".") > 0) {
                    String baseName = src.substring(0, src.lastIndexOf("."));
                    prt = body.getPartByName(baseName);
                    if (prt == null) {
                        prt = body.getPartByFileName(baseName);
                        if (prt == null) {
                            prt = body.getPartByContentLocation(baseName);
                        }
                    }
                }
            }
        }
        return prt;
    }

    /**
     * Matches the content type bytes exactly, so a type stored in different case or with
     * parameters attached is not recognised as SMIL.
     */
    private static PduPart findSmilPart(PduBody body) {
        int partNum = body.getPartsNum();
        for (int i = 0; i < partNum; ++i) {
            PduPart part = body.getPart(i);
            if (Arrays.equals(part.getContentType(), "application/smil".getBytes())) {
                return part;
            }
        }
        return null;
    }

    /**
     * Gives the part's content type as a string, with some aliases mapped: an empty string for no
     * type, image/jpg as image/jpeg, and vCard files stored under generic types as text/x-vcard.
     */
    private static String getContentTypeNormalized(PduPart part) {
        byte[] contentType = part.getContentType();
        if (part.getContentType() == null) {
            return "";
        }
        String type = PduPersister.toIsoString(contentType);
        // treat image/jpg as image/jpeg
        if ("image/jpg".equals(type)) {
            type = "image/jpeg";
        }
        // vcf attachments stored under a generic type are reported as vcard
        else if (("application/octet-stream".equals(type) || "application/oct-stream".equals(type)) && part.getName() != null) {
            String name = new String(part.getName());
            if (!name.contains("vcf")) {
                return type;
            }
            return "text/x-vcard";
        } else if ("image/tiff".equals(type) && part.getContentLocation() != null) {
            String location = new String(part.getContentLocation());
            int length = location.length();
            // Only the last four characters of the content location are checked, so "card.vcf"
            // counts as a vCard but "card.vcf.bak" does not.
            if (length <= 4 || !location.substring(length - 4, length).contains(".vcf")) {
                return type;
            }
            return "text/x-vcard";
        }
        return type;
    }

    /**
     * Returns {text part id, media part id plus ";" plus src, summary}. Each id is the last path
     * segment of the part's data URI. The summary joins the slide count, "text#type" and
     * "tag#type" with semicolons. Only the first slide is examined. Example: one slide holding
     * text/plain and image/jpeg gives a summary of "1;text#text/plain;img#image/jpeg".
     */
    public static String[] getUpdatesFromPduBody2(PduBody body) {
        SmilBody smilBody = null;
        // These defaults are returned unchanged when no SMIL can be parsed or built.
        String[] update = new String[]{"", "", ""};
        PduPart smilPart = findSmilPart(body);
        if (smilPart == null || smilPart.getData() == null || smilPart.getData().length == 0) {
            Log.v("SmilSimpleParse", "getUpdatesFromPduBody(): make new smil file...");
            smilBody = createSmilFromBody(body);
        } else {
            smilBody = parseSmil(smilPart.getData());
        }
        if (smilBody == null) {
            return update;
        }
        int parCount = smilBody.getParCount();
        String[] data = new String[]{String.valueOf(parCount), "", ""};
        // Rank of the media chosen so far, where lower wins: img 1, video 2, audio 3, ref 5, talk
        // 6, file 7, any other tag 8. MAX_VALUE means nothing has been chosen yet.
        int mediaType = Integer.MAX_VALUE;
        int singleParMediaCount = 0;
        // The summary is filled in early so that a SMIL with no slides returns "0;;".
        update[2] = TextUtils.join(";", data);
        if (parCount == 0) {
            return update;
        }
        SmilPar smilPar = smilBody.getPar(0);
        int size = smilPar.getElementCount();
        for (int j = 0; j < size; ++j) {
            SmilElement ele = smilPar.getElement(j);
            String tagName = ele.getTagName();
            String src = ele.getSrc();
            // With several text elements, the last one that resolves to a part sets both the text
            // entry and the text id.
            if (tagName.equals("text")) {
                PduPart part = findPartForElement(ele, body, src);
                if (part == null) {
                    continue;
                }
                data[1] = "text" + "#" + getContentTypeNormalized(part);
                update[0] = part.getDataUri().getLastPathSegment();
            } else {
                // Once an image has been chosen at rank 1, no later media is considered. Otherwise
                // a later element replaces the choice only if its rank is lower. Example: video
                // then image ends with the image; image then video keeps the image.
                if (mediaType > 1) {
                    PduPart part;
                    switch (tagName) {
                        case "img": {
                            part = findPartForElement(ele, body, src);
                            if (part == null) {
                                continue;
                            }
                            // An image whose alt is a map link is reported under the tag name
                            // "location" instead of "img".
                            if (ele.isLocation()) {
                                data[2] = "location" + "#" + getContentTypeNormalized(part);
                            } else {
                                data[2] = "img" + "#" + getContentTypeNormalized(part);
                            }
                            update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                            mediaType = 1;
                            break;
                        }
                        case "ref": {
                            if (mediaType > 5) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    // Within the switch, continue moves straight to the next
                                    // element, so an unresolved element is not counted in
                                    // singleParMediaCount.
                                    continue;
                                }
                                data[2] = "ref" + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 5;
                            }
                            break;
                        }
                        case "talk": {
                            if (mediaType > 6) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    continue;
                                }
                                data[2] = "talk" + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 6;
                            }
                            break;
                        }
                        case "file": {
                            if (mediaType > 7) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    continue;
                                }
                                data[2] = "file" + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 7;
                            }
                            break;
                        }
                        case "audio": {
                            if (mediaType > 3) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    continue;
                                }
                                data[2] = "audio" + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 3;
                            }
                            break;
                        }
                        case "video": {
                            if (mediaType > 2) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    continue;
                                }
                                data[2] = "video" + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 2;
                            }
                            break;
                        }
                        default: {
                            if (mediaType > 8) {
                                part = findPartForElement(ele, body, src);
                                if (part == null) {
                                    continue;
                                }
                                data[2] = tagName + "#" + getContentTypeNormalized(part);
                                update[1] = part.getDataUri().getLastPathSegment() + ";" + src;
                                mediaType = 8;
                            }
                            break;
                        }
                    }
                }

                // Counts resolved non-text elements on a single-slide message, including those
                // that lost to a higher-ranked media.
                if(parCount == 1 && !tagName.equals("text")){
                    singleParMediaCount++;
                }
            }
        }
        // A single slide carrying more than one media is reported as two slides.
        if(parCount == 1 && singleParMediaCount > 1){
            data[0] = "2";
            Log.d("SmilSimpleParse", "getUpdatesFromPduBody(), single slideshow has more media, slidesNum is " + parCount + ", singleParMediacount is " + singleParMediaCount);
        }
        update[2] = TextUtils.join(";", data);
        return update;
    }

    /**
     * True only for non-empty URLs starting with one of three fixed map-link prefixes; the check
     * is case-sensitive and matches http only.
     */
    public static final boolean isMapUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://j.map.baidu.com") || url.startsWith("http://maps.google.com/maps?") || url.startsWith("http://mo.amap.com/?"));
    }

    /**
     * A rewrite is needed if any slide is empty or any element's src cannot be resolved to a part.
     * An element with no src attribute holds a null src, fails the lookup and so triggers a
     * rewrite.
     */
    private static boolean needsRewrite(PduBody body, SmilBody smilBody){
        // parseSmil gives null for empty or unreadable SMIL; such a part needs rewriting too
        // (it used to throw a NullPointerException here).
        if (smilBody == null) {
            return true;
        }
        for(int i = 0; i < smilBody.getParCount(); i++){
            SmilPar par = smilBody.getPar(i);
            if(par.isEmpty()){
                return true;
            }

            for(int j = 0; j < par.getElementCount(); j++){
                SmilElement ele = par.getElement(j);
                // The lookup uses the src alone, never a part attached to the element, since
                // parsed elements carry none.
                PduPart part = findPartByRef(body, ele.getSrc());
                if(part == null){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the parsed body, or null for empty input or on any parse exception; partial results
     * are discarded on failure.
     */
    public static SmilBody parseSmil(byte[] smilData) {
        if(smilData == null || smilData.length == 0) {
            return null;
        }
        SmilBody smilBody = null;
        // Decoded with the platform default charset, and decoded again by getBytes below before
        // parsing.
        String smilByteStringTemp = new String(smilData);
        Log.d("SmilSimpleParse", "parserBySax -> smilByteStringTemp : " + smilByteStringTemp);
        // Any trailing bytes after the last closing smil tag are cut off so the parser does not
        // fail on content after the root element.
        if(!smilByteStringTemp.endsWith("</smil>")){
            int index = smilByteStringTemp.lastIndexOf("</smil>");
            Log.d("SmilSimpleParse", "parserBySax -> index : " + index);
            smilByteStringTemp = smilByteStringTemp.substring(0, index + "</smil>".length());
            Log.d("SmilSimpleParse", "parserBySax -> finalStr:" + smilByteStringTemp);
        }
        InputStream in = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // do not resolve external entities in untrusted SMIL data
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the parser does not support these features
            }
            SmilHandler handler = new SmilHandler();
            reader.setContentHandler(handler);

            in = new ByteArrayInputStream(smilByteStringTemp.getBytes());
            // Parsing is synchronous; the handler's body is complete once parse returns.
            reader.parse(new InputSource(in));
            smilBody = handler.getBody();
            return smilBody;
        } catch (Exception e) {
            Log.d("SmilSimpleParse", "parserBySax()-----：" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logDebug("parserBySax -> " + e);
                }
            }
        }
        return null;
    }

    /**
     * Reverses the five predefined XML entities only; numeric character references such as "&#38;"
     * are left as they are.
     */
    private static String unescapeXml(String value) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return value.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
    }

    /**
     * Stores the bytes as the "text" column of the part's data URI. Only when at least one row is
     * updated does it replace the in-memory part data, so a failed update leaves the part
     * unchanged. Returns whether any row changed.
     */
    private static boolean updatePartData(PduPart part, byte[] data, Context context) {
        ContentValues cv = new ContentValues();
        EncodedStringValue value = new EncodedStringValue(data);
        if (data != null) {
            cv.put("text", value.getString());
        }
        int count = context.getContentResolver().update(part.getDataUri(), cv, null, null);
        if (count > 0) {
            part.setData(value.getTextString());
        }
        return count > 0;
    }

    /**
     * Ordered list of slides; index 0 is the first slide shown.
     */
    public final static class SmilBody {
        List<SmilParser.SmilPar> pars;

        public SmilBody() {
            pars = new ArrayList<SmilParser.SmilPar>();
        }

        /**
         * Out-of-range indexes, including -1, give null instead of throwing, so getLastPar on an
         * empty body returns null.
         */
        public SmilPar getPar(int i) {
            if ((pars.size() <= i) || (i <= -1)) {
                return null;
            }
            return pars.get(i);
        }

        public void addPar(SmilPar par) {
            pars.add(par);
        }

        public SmilPar getLastPar() {
            return getPar(pars.size() - 1);
        }

        public int getParCount() {
            return pars.size();
        }

        /**
         * Every slide is written with a fixed 5000 ms duration; the original durations are not
         * kept.
         */
        public String toXml() {
            StringBuilder xml = new StringBuilder();
            xml.append("<body>");
            for (int i = 0; i < pars.size(); ++i) {
                xml.append("<par dur=\"5000ms\">");
                xml.append(getPar(i).toXml());
                xml.append("</par>");
            }
            xml.append("</body>");
            return xml.toString();
        }
    }

    /**
     * Pairs a head and a body for serialising a complete SMIL document.
     */
    public final static class SmilDocument {
        SmilHead head;
        SmilBody body;

        /**
         * A null head is replaced by one holding null markup, which later yields the default
         * layout.
         */
        public SmilDocument(SmilHead head, SmilBody body) {
            this.head = null;
            this.body = null;
            if (head == null) {
                this.head = new SmilHead(null);
            } else {
                this.head = head;
            }
            this.body = body;
        }

        /**
         * Returns an empty string when there is no body, so a missing body serialises to zero
         * bytes.
         */
        public String toXml() {
            if ((this.body == null) || (this.head == null)) {
                return "";
            }
            return "<smil>" + this.head.getHeadXml() + this.body.toXml() + "</smil>";
        }
    }

    /**
     * Holds raw head markup and falls back to a default layout when that markup is empty.
     */
    public final static class SmilHead {
        String headXml = "";

        public SmilHead(String xml) {
            this.headXml = xml;
        }

        /**
         * Default root layout of 320 by 480 pixels.
         */
        private void setDefaultHead() {
            this.headXml = "<head><layout><root-layout width=\"320px\" height=\"480px\" /></layout></head>";
        }

        /**
         * The default is filled in on first read and then kept in the field.
         */
        public String getHeadXml() {
            if (TextUtils.isEmpty(this.headXml)) {
                setDefaultHead();
            }
            return this.headXml;
        }
    }

    /**
     * One slide: the media elements shown together, in document order.
     */
    public final static class SmilPar {
        List<SmilParser.SmilElement> elements = null;

        public SmilPar() {
            this.elements = new ArrayList<SmilParser.SmilElement>();
        }

        public SmilElement getElement(int i) {
            if ((this.elements.size() <= i) || (i <= -1)) {
                return null;
            }
            return this.elements.get(i);
        }

        public void addElement(SmilElement e) {
            this.elements.add(e);
        }

        /**
         * Also true if the list is null, although the constructor always creates one.
         */
        public boolean isEmpty() {
            return (this.elements == null) || (this.elements.size() == 0);
        }

        public int getElementCount() {
            return this.elements.size();
        }

        /**
         * Writes each element as a self-closing tag with src and region when they are non-empty.
         * Alt and any other attributes are not written. Values go out without escaping.
         */
        public String toXml() {
            StringBuilder xml = new StringBuilder();
            for (int i = 0; i < this.elements.size(); ++i) {
                SmilElement ele = getElement(i);
                xml.append("<").append(ele.getTagName()).append(" ");
                if (!TextUtils.isEmpty(ele.getSrc())) {
                    xml.append("src=\"").append(getElement(i).getSrc()).append("\" ");
                }
                if (!TextUtils.isEmpty(ele.getRegion())) {
                    xml.append("region=\"").append(getElement(i).getRegion()).append("\" ");
                }
                xml.append("/>");
            }
            return xml.toString();
        }
    }

    /**
     * Mutable record of one media reference. It is filled either from parsed SMIL attributes or
     * from a PduPart when SMIL is generated, in which case the part is attached directly.
     */
    public final static class SmilElement {
        String tagName = "";
        String src = "";
        String region = "";
        String alt = "";
        PduPart part = null;

        public PduPart getPart() {
            return this.part;
        }

        public String getRegion() {
            return this.region;
        }

        public String getSrc() {
            return this.src;
        }

        public String getTagName() {
            return this.tagName;
        }

        /**
         * True when the alt text is a map link; used to report an image as a location.
         */
        public boolean isLocation() {
            return SmilParser.isMapUrl(this.alt);
        }

        public void setAlt(String a) {
            this.alt = a;
        }

        public void setPart(PduPart p) {
            this.part = p;
        }

        public void setRegion(String r) {
            this.region = r;
        }

        public void setSrc(String s) {
            this.src = s;
        }

        public void setTagName(String t) {
            this.tagName = t;
        }

    }

    /**
     * SAX handler that collects par slides and their media elements from the body of a SMIL
     * document; elements outside the body are ignored.
     */
    public static final class SmilHandler extends DefaultHandler {

        private SmilBody body = null;
        /**
         * Nesting flags: media tags are collected only while both are true. Tag names for body and
         * par are compared case-sensitively.
         */
        public boolean inBody = false;
        public boolean inPar = false;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {

        }

        @Override
        public void endDocument() throws SAXException {

        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (qName.equals("body")) {
                inBody = false;
            } else if (qName.equals("par")) {
                inPar = false;
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // Ensures getBody returns an empty body, not null, for a document that has no body
            // element.
            body = new SmilBody();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("body")) {
                inBody = true;

                // A fresh body is started on each body tag, so a document with several body
                // elements keeps only the last one.
                body = new SmilBody();
            } else {
                if (inBody) {
                    if (qName.equals("par")) {
                        // Each par start tag opens a new slide, and later media elements are added
                        // to it until the par ends.
                        inPar = true;
                        SmilPar par = new SmilPar();
                        body.addPar(par);
                    } else if (inPar) {
                        // Media tag names are lowercased before matching, so "IMG" is accepted as
                        // "img".
                        addMediaElement(qName.toLowerCase(), attributes);
                    }
                }
            }
        }

        /**
         * @param tagName    标签名
         * @param attributes 标签属性
         */
        private boolean addMediaElement(String tagName, Attributes attributes) {
            boolean isStandardTag = false;
            for (String tag : MEDIA_TAGS) {
                if (TextUtils.equals(tagName, tag)) {
                    isStandardTag = true;
                    break;
                }
            }
            if (isStandardTag) {
                // The last par is the one opened by the enclosing par tag; inPar guarantees one
                // exists.
                SmilPar par = body.getLastPar();
                SmilElement e = new SmilElement();
                e.setTagName(tagName);
                // getValue returns null for a missing attribute, so src, region and alt may be
                // null here rather than the empty-string defaults.
                e.setSrc(attributes.getValue(MEDIA_ATTRS[0]));
                e.setRegion(attributes.getValue(MEDIA_ATTRS[1]));
                e.setAlt(attributes.getValue(MEDIA_ATTRS[2]));
                par.addElement(e);
            }
            return isStandardTag;
        }

        /**
         * Valid after parsing completes; holds the last body element seen.
         */
        public SmilBody getBody() {
            return body;
        }
    }
}
