package com.pelmerio.domino.mime;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.impl.MemoryAttachment;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.struct.MIME_PART;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;
import com.pelmerio.jsonstore.Attachment;
import com.ibm.commons.util.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.xml.bind.DatatypeConverter;

/**
 * Collects the HTML body and the attachments from every MIME item that shares one item name.
 */
public class DominoMimeContainer {
    protected static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;
    
	/**
	 * The first text/html part that is not a multipart container becomes the body, and every other
	 * part becomes an attachment. If no such part exists, an unnamed part seen after a
	 * multipart/alternative is used as the body.
	 */
	public static DominoMimeContainer fromNotesItem(NSFMimeItem baseItem) throws DominoException, IOException, MessagingException, JsonException {
		DominoMimeContainer result = new DominoMimeContainer();
		
		boolean foundBody = false;
		boolean foundAlternate = false;
		// iterate over all Items with the same name
		List<NSFItem> items = baseItem.getParent().getAllItems(baseItem.getName());
		for(Iterator<NSFItem> i=items.iterator(); i.hasNext();) {
			NSFItem item = i.next();
			
			// Every item with this name must be a MIME item, or the cast throws.
			NSFMimeItem mimeItem = (NSFMimeItem)item;
			
            MIME_PART part = mimeItem.getMimePart();
            ContentType ct = part.getContentType();
			if(ct!=null) {
                // Multipart containers add nothing themselves. Once an alternative is seen, the
                // flag stays set, so every later part is named with "%%".
                if("multipart".equals(ct.getPrimaryType())) {
                    if("alternative".equals(ct.getSubType())){
                        foundAlternate=true;
                    }
                } else {
					// Only the first HTML part becomes the body. Later HTML parts are kept as
					// attachments.
					if(!foundBody && "text/html".equals(ct.getBaseType())) {
						foundBody = true;
						result.setBody(mimeItem.getDataAsString());
					} else {
	                    MemoryAttachment att = createMemoryAttachment(mimeItem, part, foundAlternate);
	                    if (att != null) {
	                        result.addAttachment(att);
	                    }
					}
                }
			}
            // Each item is released once its data has been read into the body or an attachment.
            item.free();
		}
		
		// If we had an alternate body and items, find the one that is an attachment
		if(!foundBody && foundAlternate) {
			// This removes from the live backing list, so the chosen part is not kept as an
			// attachment too.
			for(Iterator<Attachment> i = result.getAttachments().iterator(); i.hasNext();) {
				Attachment att = i.next();
				// The prefix still matches after addAttachment appends a " 1" suffix. For example,
				// "body%%text_plain_2" matches "body%%".
				if(StringUtil.startsWithIgnoreCase(att.getName(), baseItem.getName().toLowerCase() + "%%")) {
					i.remove();
					result.setBody(att.readAsString());
					break;
				}
			}
		}

		return result;
	}

    /**
     * Returns null when the item's stream cannot be opened.
     */
    private static MemoryAttachment createMemoryAttachment(NSFMimeItem item, MIME_PART part, boolean isPotentialAlternate) throws DominoException, IOException, MessagingException {
        String type;

        ContentType contentType = part.getContentType();
		
        if (contentType != null) {
        	type = contentType.getBaseType();
            // Force content type of pjpeg to jpeg
            if (type.equals("image/pjpeg")) {
                type = "image/jpeg";
            }
        } else {
            // If not, default to application/octet-stream
            type = "application/octet-stream";
        }

        // Get the file name for the attachment.
        // For JSONStore specifications, we'll store the file name along with potentially some other details (cid, etc.)
        // as the name of the attachment item in the docstore... otherwise, we ignore the parameters
        String name = null;
        ContentDisposition contentDisposition = part.getContentDisposition();
		if(contentDisposition!=null) {
            String val = StringUtil.toString(contentDisposition.getParameter("filename"));
            name = MimeUtility.decodeText( val );
		}

        // Any disposition not starting with "inline" gets "^^". An inline part, or one with no
        // disposition, gets "||" when a file name or content ID is present.
        if(contentDisposition!=null && !StringUtil.toString(contentDisposition.getDisposition()).startsWith("inline")) { // - either we have a real attachment
            // For file attachments, use the item name with a special M := "^^" separator
            name = item.getName().toLowerCase()+"^^" + name;
        } else { // Or we have an embedded image with a content-id
    		//needed to get the content id
    		MimeBodyPart mimeBodyPart = part.toMimeBodyPart();
            if(StringUtil.isEmpty(name)) {
                name = mimeBodyPart.getContentID();
                if(StringUtil.isNotEmpty(name)) {
                    name = MimeUtility.decodeText(name);
                    name = name.substring(1, name.length()-1); // strip the <> 
                    
                    // add an extension if needed
                    String ext = DominoNativeUtils.getExtensionForMIMEType(type);
                    name += StringUtil.isNotEmpty(ext) ? ("." + DominoNativeUtils.getExtensionForMIMEType(type)) : "";
                }
            }
            if(StringUtil.isNotEmpty(name)) {
                // Use the item name with a special M := "||" separator
                name = item.getName().toLowerCase()+"||" + name;
            }
        }
        if (StringUtil.isEmpty(name)) {
        	if(isPotentialAlternate) {
        		// For example, text/plain in duplicate item 2 of "Body" gives
        		// "body%%text_plain_2".
        		name = item.getName().toLowerCase()+"%%" + type.replace("/", "_") + "_" + item.getDupItemId(); 
        	} else {
        		name = item.getName().toLowerCase()+"^^" + UUID.randomUUID().toString(); 
        	}
		}

        // Read the MIME representation into a byte array        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        InputStream is;
        try {
            is = item.getInputStream();
        } catch(IllegalStateException e) {
            // something wrong on this attachment, skip it
            return null;
        }
        
        StreamUtil.copyStream(is, baos);
        StreamUtil.close(is);
        baos.flush();
    	byte[] attachmentData = baos.toByteArray();
    	
    	// Handle base64 attachments
        InternetHeaders headers = part.getInternetHeaders();
    	// Only the first header is checked, and it must be "base64" (case ignored).
    	String[] encodingHeaders = headers.getHeader("Content-Transfer-Encoding");
        if(encodingHeaders!=null && encodingHeaders.length>0) {
        	String encoding = encodingHeaders[0];
        	if("base64".equalsIgnoreCase(encoding)) {
        		if(log.isDebugEnabled()) {
        			log.debug("{0}: Decoding Base64-encoded attachment data", DominoMimeContainer.class.getName());
        		}
        		attachmentData = DatatypeConverter.parseBase64Binary(new String(attachmentData));
        	}
        }
        ByteBuffer buffer = ByteBuffer.wrap(attachmentData);
        return new MemoryAttachment(name, type, buffer);
    }

    private List<MemoryAttachment> attachments = new ArrayList<MemoryAttachment>();
    private String body;
    
    public String getBody() {
		return body;
	}
    public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Renames the attachment in place until its name is unique. For example, "a.png", then "a.png
	 * 1", then "a.png 2".
	 */
	public void addAttachment(MemoryAttachment att) {
    	String baseName = att.getName();
    	String name = baseName;
    	int attIndex = 0;
    	Set<String> names = new HashSet<String>();
    	for(MemoryAttachment existing : this.attachments) { // CBB linear complexity
    		names.add(existing.getName());
    	}
		while(names.contains(name)) {
			name = baseName + " " + (++attIndex);
		}
    	att.setName(name);
		attachments.add(att);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Attachment> getAttachments() { return (List<Attachment>)(List<?>)attachments; }
}
