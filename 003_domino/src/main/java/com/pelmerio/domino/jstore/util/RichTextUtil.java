package com.pelmerio.domino.jstore.util;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Base64Util;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.text.XmlTextUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDocumentConverter;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.converters.UnconvertibleDocumentException;
import com.pelmerio.domino.jstore.impl.MemoryAttachment;
import com.pelmerio.domino.mime.DominoMimeContainer;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.HTMLExporter;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.servlet.http.HttpUtils;

import lotus.domino.Base;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

/**
 * Utility library for converting between Domino rich text and MIME fields and Pelmerio data.
 */
public enum RichTextUtil {
	;
	
	private static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;

	public static final Pattern IMG_CID_PATTERN = Pattern.compile("src=cid:([^>]+?)(>|(\\s[^=\\s]+=))");
	public static final Pattern PELMERIO_REF_PATTERN = Pattern.compile("src=\"\\$document-attachment/([^\"]+(\\||%7C){2}[^\"]+)\"");
	public static final Pattern DATA_URI_PATTERN = Pattern.compile("src=\"data:([^;]+);base64,([^\"]+)\"");
	public static final Pattern DOCLINK_PATTERN = Pattern.compile("href=\\\"?([Nn]otes://([^/]+)?/([0-9A-Fa-f]{16})(/([0-9A-Fa-f]{32}|0))?(/([0-9A-Fa-f]{32}))?)\\\"?");
	
	public static final String DOCLINK_BASE_DOC = "$document-link";
	public static final String DOCLINK_BASE_VIEW = "$view-link";
	public static final String DOCLINK_BASE_DB = "$database-link";
	
	// Pelmerio doclinks must be formatted as "$document-link/{docId}?viewId={viewId}&replicaId={replicaId}&serverHint={serverHint}"
	public static final String DOCLINK_PARAM_VIEWID = "viewId";
	public static final String DOCLINK_PARAM_REPLICAID = "replicaId";
	public static final String DOCLINK_PARAM_SERVERHINT = "serverHint";
	public static final Pattern DOCLINK_PATTERN_DARWINODOC = Pattern.compile("href=\"(\\$document-link/([^\\?\"]+)\\??([^\"]+)?)\\\"");
	public static final Pattern DOCLINK_PATTERN_DARWINOVIEW = Pattern.compile("href=\"(\\$view-link/([^\\?\"]+)\\??([^\"]+)?)\\\"");
	public static final Pattern DOCLINK_PATTERN_DARWINODB = Pattern.compile("href=\"(\\$database-link(?:/([^\\?\"]+))?\\??([^\"]+)?)\\\"");
	
	//<a style="" class="domino-attachment-link" target="_blank" href="$document-attachment/Symphony.pdf" title="Symphony.pdf">*image mentioned above*</a>
	public static final Pattern ATTACHMENT_IMAGE_PATTERN = Pattern.compile("<a[^>]+class=\"domino-attachment-link\"[^>]+href=\"\\$document-attachment/([^\"]+)\"[^>]+title=\"([^\"]+)\"[^>]*><img[^>]+src=\"\\$document-attachment/([^\"]+)\"[^>]*>.*?</a>");

	/**
	 * Converts a Domino rich text item into a Pelmerio rich text value, combining it with
	 * any inline images and attachments in the document.
	 * 
	 * @param item the item to convert
	 * @param attachments a collection to receive generated {@link Attachment} instances
	 * @return the constructed rich text
	 * @throws NotesException
	 * @throws DominoException
	 */
	public static String getRichTextValue(final NSFItem item, Collection<Attachment> attachments) throws NotesException, DominoException {
		final Map<String, Attachment> atts = new HashMap<String, Attachment>();
		
		HTMLExporter.InlineImageHandler imageHandler = new HTMLExporter.InlineImageHandler() {
			@Override
			public String handle(String imageName, String format, ByteBuffer data) {
				String mime;
				String ext;
				if(StringUtil.isNotEmpty(format)) {
					mime = DominoNativeUtils.getMIMETypeForExtension(format);
					ext = format;
				} else {
					mime= "image/bmp"; //$NON-NLS-1$
					ext = "bmp"; //$NON-NLS-1$
				}
				String attachmentName;
				try {
					// The name joins the item name and the image name with "||", e.g.
					// "Body||inline-img1.png"; the "||" marks it as an inline image both for
					// cleanup below and for the reverse conversion.
					attachmentName = StringUtil.format("{0}||inline-{1}.{2}", item.getName(), imageName, ext); //$NON-NLS-1$
					Attachment att = new MemoryAttachment(attachmentName, mime, data);
					atts.put(attachmentName, att);
					
					String attachmentNameEnc = URLEncoder.encode(attachmentName, "UTF-8"); //$NON-NLS-1$
					return StringUtil.format("$document-attachment/{0}", attachmentNameEnc); //$NON-NLS-1$
				} catch(UnsupportedEncodingException e) {
					// Should never happen
				}
				return ""; //$NON-NLS-1$
				
			}
		};
		// Captured once so doclinks into the same database can leave out their replica ID.
		final String currentReplicaId = item.getParent().getParent().getReplicaId();
		HTMLExporter.DoclinkHandler doclinkHandler = new HTMLExporter.DoclinkHandler() {
			@Override
			public String handle(String replicaId, String viewId, String documentId, String serverHint) {
				return _constructDoclink(currentReplicaId, replicaId, viewId, documentId, serverHint);
			}
		};
		HTMLExporter.InlineAttachmentHandler attachmentHandler = new HTMLExporter.InlineAttachmentHandler() {
			@Override
			public String handle(String databaseName, String unid, String fileName, String actualFileName) {
				String attachmentName = StringUtil.isEmpty(actualFileName) ? fileName : actualFileName;
				
				try {
					String attachmentNameEnc = URLEncoder.encode(attachmentName, "UTF-8"); //$NON-NLS-1$
					return StringUtil.format("$document-attachment/{0}", attachmentNameEnc); //$NON-NLS-1$
				} catch(UnsupportedEncodingException e) {
					// Should never happen
				}
				return ""; //$NON-NLS-1$
			}
		};
		String result = null;
		final NSFNote note = item.getParent();
		try {
			if(log.isDebugEnabled()) {
				log.debug("getRichTextValue: about to call HTMLExporter"); //$NON-NLS-1$
			}
			
			result = note.createHTMLExporter(item.getName())
					// TODO add value control for strip/interpret images
					.inlineImageHandler(imageHandler)
					.doclinkHandler(doclinkHandler)
					.inlineAttachmentHandler(attachmentHandler)
					.export();
		} catch(ArrayIndexOutOfBoundsException e) {
			if(log.isInfoEnabled()) {
				log.info("Array index exception on document {0}, database {1}. This generally indicates flawed Composite Data", note.getUniversalID(), note.getParent().getApiPath()); //$NON-NLS-1$
			}
			// Otherwise, "result" is still null, so carry on
		} catch(DominoException e) {
			// Status 14941 marks a document that can't be converted
			if(e.getStatus() == 14941) {
				throw new UnconvertibleDocumentException(e);
			}
			if(log.isErrorEnabled()) {
				log.error("DominoException processing document {0} in database {2}, item name '{1}'", note.getUniversalID(), item.getName(), note.getParent().getApiPath()); //$NON-NLS-1$
			}
			throw e;
		} catch(RuntimeException e) {
			if(log.isErrorEnabled()) {
				log.error("{0} processing document {1} in database {3}, item name {2}", e.getClass(), note.getUniversalID(), item.getName(), note.getParent().getApiPath()); //$NON-NLS-1$
			}
			throw e;
		}
		
		// Postprocessing runs only on non-empty output; an empty or null result skips the
		// attachment-link and unused-image cleanup.
		if(result != null && !result.isEmpty()) {
			// Icon paths from the exporter are rooted at the server; they are remapped under the
			// "$pelmerio-domino" prefix.
			result = result.replace("src=\"/icons", "src=\"$pelmerio-domino/icons"); //$NON-NLS-1$ //$NON-NLS-2$

			// Check to see if the RTE contains a file attachment that's also represented by an image and, if so, clean up the HTML
			Matcher attachmentMatcher = ATTACHMENT_IMAGE_PATTERN.matcher(result);
			StringBuffer rebuilt = new StringBuffer();
			while(attachmentMatcher.find()) {
				try {
					String attachmentName = URLDecoder.decode(attachmentMatcher.group(1), "UTF-8"); //$NON-NLS-1$
					String displayName = attachmentMatcher.group(2);
					String imageName = URLDecoder.decode(attachmentMatcher.group(3), "UTF-8"); //$NON-NLS-1$
					String replacement = StringUtil.format("<i class=\"domino-attachment-ref\" data-file-name=\"{0}\">(See attached file: {1})</i>", //$NON-NLS-1$
							DominoNativeUtils.xmlEncode(attachmentName), DominoNativeUtils.xmlEncode(displayName));
					attachmentMatcher.appendReplacement(rebuilt, Matcher.quoteReplacement(replacement));
					// The image under an attachment link is dropped from the output map because
					// the anchor is replaced by a text reference to the file itself.
					atts.remove(imageName);
				} catch(UnsupportedEncodingException e) {
					// Should never happen
				}
			}
			attachmentMatcher.appendTail(rebuilt);
			result = rebuilt.toString();
			
			// Remove any leftover bogus attachments
			for(String attName : new HashSet<String>(atts.keySet())) {
				// Only generated inline names contain "||"; any of them no longer referenced in
				// the final HTML, for example one stripped by the attachment-link rewrite, is
				// dropped.
				if(attName.contains("||")) {
					try {
						String ref = new StringBuilder("$document-attachment/").append(URLEncoder.encode(attName, "UTF-8")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
						// The check uses the same encoding as the image handler, so the reference
						// text built here matches what the exporter wrote.
						if(!result.contains(ref)) {
							atts.remove(attName);
						}
					} catch(UnsupportedEncodingException e) {
						// Should never happen
					}
				}
			}
		}
		attachments.addAll(atts.values());
		
		return result;
	}
	
	/**
	 * Converts a Domino MIME field into a Pelmerio rich text value, combining it with
	 * any inline images and attachments in the document.
	 * 
	 * @param item the item to convert
	 * @param attachments a collection to receive generated {@link Attachment} instances
	 * @return the constructed rich text string
	 * @throws DominoException
	 * @throws JsonException
	 */
	public static String getMIMEValue(NSFMimeItem item, Collection<Attachment> attachments) throws DominoException, JsonException {
		try {
			DominoMimeContainer container = DominoMimeContainer.fromNotesItem(item);
			List<Attachment> containedAttachments = container.getAttachments();
			attachments.addAll(containedAttachments);
			Map<String,Attachment> attachByName = new HashMap<String, Attachment>();
			for(Attachment att : containedAttachments) {
				String name = att.getName();
				if(name.contains("||")) { //$NON-NLS-1$
					int delimIndex = name.lastIndexOf("||"); //$NON-NLS-1$
					int extIndex = name.lastIndexOf("."); //$NON-NLS-1$
					if(extIndex == -1) {
						extIndex = name.length();
					}
					// The key is the text between the last "||" and the last dot, e.g.
					// "Body||inline-7.gif" maps to "inline-7". It has to equal the cid text in the
					// body, or the image reference is left unrewritten.
					attachByName.put(name.substring(delimIndex+2, extIndex), att);
				}
			}
			String body = container.getBody();
			
			StringBuffer result = new StringBuffer();
			
			if(StringUtil.isNotEmpty(body)) {
				Matcher matcher = IMG_CID_PATTERN.matcher(body);
				while(matcher.find()) {
					String fileName = matcher.group(1);
					// References with no matching attachment are not appended here, so
					// appendReplacement later copies their original text through unchanged.
					if(attachByName.containsKey(fileName)) {
						Attachment att = attachByName.get(fileName);
						// The "$2" is appended outside the quoted part so that the terminator
						// captured by the pattern (">" or the next attribute) is put back after
						// the new src value.
						String replacer = Matcher.quoteReplacement(StringUtil.format("src=\"$document-attachment/{0}\"", att.getName())) + "$2"; //$NON-NLS-1$
						
						matcher.appendReplacement(result, replacer);
					} else {
						if(log.isDebugEnabled()) {
							log.debug("Non-matching attachment ref found for document {0}, file name {1}, attachments {2}", //$NON-NLS-1$
									item.getParent().getUniversalID(), fileName, attachByName);
						}
					}
				}
			
				matcher.appendTail(result);
			
				final String currentReplicaId = item.getParent().getParent().getReplicaId();
				matcher = DOCLINK_PATTERN.matcher(result.toString());
				result = new StringBuffer();
				while(matcher.find()) {
					String serverHint = matcher.group(2);
					String replicaId = matcher.group(3);
					String viewId = matcher.group(5);
					String documentId = matcher.group(7);
					
					String doclink = _constructDoclink(currentReplicaId, replicaId, viewId, documentId, serverHint);
					// When no link can be built the original href is kept, because the skipped
					// match is copied through by the next append.
					if(StringUtil.isNotEmpty(doclink)) {
						String replacement = "href=\"" + doclink + "\""; //$NON-NLS-1$ //$NON-NLS-2$
						matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
					}
				}
				matcher.appendTail(result);
			}
			
			return result.toString();
		} catch(IOException e) {
			throw new JsonException(e);
		} catch(MessagingException e) {
			throw new JsonException(e);
		}
	}
	
	/**
	 * Converts a rich text Pelmerio value into a MIME field, possibly with attachments.
	 * 
	 * @param converter the defining {@link BasicDocumentConverter}
	 * @param doc the document being converted
	 * @param itemName the name of the document field being converted
	 * @param fm the {@link FieldMapping} to use for the conversion
	 * @param jsonValue the JSON value of the source field
	 * @param jsonDocument the Pelmerio document being constructed
	 * @throws NotesException
	 * @throws JsonException
	 * @throws IOException
	 */
	public static void setAsItemMIME(BasicDocumentConverter converter, Document doc, String itemName, FieldMapping fm,
			Object jsonValue, ReplicationSourceDocument jsonDocument) throws NotesException, JsonException, IOException {
		
		// Any existing item of this name is removed first, so a null value leaves the document
		// with no such field.
		if(doc.hasItem(itemName)) {
			Item item = doc.getFirstItem(itemName);
			if(item.getType() == Item.MIME_PART) {
				MIMEEntity entity = item.getMIMEEntity();
				// A MIME item is removed through its entity and the entities are then closed, so
				// the change is written to the note.
				entity.remove();
				doc.closeMIMEEntities(true, itemName);
			} else {
				item.remove();
			}
		}
		
		if(jsonValue == null) {
			return;
		}
		
		String textValue = jsonValue.toString();
		// Any "<" marks the value as HTML; other text is escaped and wrapped in a pre block so it
		// keeps its line breaks.
		boolean isHTML = textValue.contains("<"); //$NON-NLS-1$
		Session session = doc.getParentDatabase().getParent();
		
		List<Attachment> embeds = new ArrayList<Attachment>();
		
		if(isHTML) {
			Matcher matcher = PELMERIO_REF_PATTERN.matcher(textValue);
			StringBuffer result = new StringBuffer();
			
			while(matcher.find()) {
				String fileName = matcher.group(1);
				// Only names whose bars arrive percent-encoded are decoded, so a literal "||"
				// reference keeps any other escapes as they are.
				if(fileName.contains("%7C%7C")) { //$NON-NLS-1$
					try {
						fileName = URLDecoder.decode(fileName, "UTF-8"); //$NON-NLS-1$
					} catch(UnsupportedEncodingException e) {
						Platform.log(e);
					}
				}
				
				int delimIndex = fileName.indexOf("||"); //$NON-NLS-1$
				int extIndex = fileName.lastIndexOf("."); //$NON-NLS-1$
				
				// This assumes the decoded name holds both "||" and a "." after it; the pattern
				// only guarantees the two bars. For "Body||inline-3.png" this yields "inline-3",
				// which must equal the Content-ID written for that embed.
				String name = fileName.substring(delimIndex+2, extIndex);
				String replacer = Matcher.quoteReplacement(new StringBuilder("src=cid:").append(name).toString()); //$NON-NLS-1$
				
				matcher.appendReplacement(result, replacer);
			}
			
			matcher.appendTail(result);
			textValue = result.toString();
			
			matcher = DATA_URI_PATTERN.matcher(textValue);
			result = new StringBuffer();
			
			int embedIndex = 1;
			
			while(matcher.find()) {
				String mimeType = matcher.group(1);
				String base64 = matcher.group(2);
				byte[] data = Base64Util.decodeBase64(base64);
				
				String baseName = (String)session.evaluate(" @Password(@Unique) ").get(0); //$NON-NLS-1$
				// The evaluated value has its first and last characters dropped, and is prefixed
				// with a running index, so each data URI in one call gets a distinct base name
				// such as "_1_…" then "_2_…" even if the evaluation repeats.
				baseName = new StringBuilder("_").append(embedIndex++).append("_").append(baseName.substring(1, baseName.length()-1)).toString(); //$NON-NLS-1$ //$NON-NLS-2$
				// The name starts with "||" and ends with ".", so the embed loop below finds the
				// delimiter at index 0 and the dot at the end, and recovers exactly baseName as
				// the Content-ID.
				String name = new StringBuilder("||").append(baseName).append(".").toString(); //$NON-NLS-1$ //$NON-NLS-2$
				
				MemoryAttachment embed = new MemoryAttachment(name, mimeType, ByteBuffer.wrap(data));
				embeds.add(embed);
				
				String replacer = Matcher.quoteReplacement(new StringBuilder("src=cid:").append(baseName).toString()); //$NON-NLS-1$
				
				matcher.appendReplacement(result, replacer);
			}
			
			matcher.appendTail(result);
			
			// Pelmerio-style doc, view and database links are rewritten to Notes URLs only after
			// the image sources have been changed.
			result = RichTextUtil._processPelmerioDoclinks(doc.getParentDatabase().getParent(), doc.getParentDatabase().getReplicaID(), result.toString());
			
			textValue = result.toString();

		} else {
			textValue = new StringBuilder("<pre>").append(XmlTextUtil.toXMLString(textValue, true)).append("</pre>").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Pass the HTML value through converter for conversion to Notes-flavored HTML
		textValue = StringUtil.toString(converter.convertValuePelmerioToDomino(itemName, fm, textValue, jsonDocument, doc));
		
		
		// Now sort out attachments
		
		List<Attachment> attach = new ArrayList<Attachment>();
		
		Attachment[] attachments = jsonDocument.getAttachments();
		List<Attachment> alternates = new ArrayList<Attachment>();
		
		if(attachments != null) {
			for(Attachment att : attachments) {
				String name = att.getName();
				// Attachment names are sorted by prefix after the item name: "||" for inline
				// images, "^^" for file attachments, "%%" for alternate renditions. The match
				// ignores case.
				if(StringUtil.startsWithIgnoreCase(name, itemName + "||")) { //$NON-NLS-1$
					embeds.add(att);
				} else if(StringUtil.startsWithIgnoreCase(name, itemName + "^^")) { //$NON-NLS-1$
					attach.add(att);
				} else if(StringUtil.startsWithIgnoreCase(name, itemName + "%%")) { //$NON-NLS-1$
					alternates.add(att);
				}
			}
		}
		
		// Now construct the MIME item
		// The overall tree becomes:
		//   Root (multipart/mixed if there are attachments, multipart/related if there are only embeds, otherwise the body itself)
		//    |- Content container (multipart/related if there are images, multipart/alternative if there are alt renditions, otherwise nothing)
		//        |- Raw text
		//        |- Alternates
		//        |- Embedded attachments
		//    |- File attachments
		
		Vector<Base> entities = new Vector<Base>();
		MIMEEntity topLevel = doc.createMIMEEntity(itemName);
		entities.add(topLevel);
		
		MIMEEntity bodyContainer = null;
		MIMEEntity bodyEntity = null;
		MIMEHeader header;

		// With no embeds or attachments the top-level entity holds the body itself, and
		// bodyContainer stays null.
		if(embeds.isEmpty() && attach.isEmpty()) {
			// Then just set the main body to raw text
			bodyEntity = topLevel;
		} else if(!attach.isEmpty()) {
			// Use a multipart/mixed top level
			topLevel.setPreamble("This is a multipart message in MIME format."); //$NON-NLS-1$
			header = topLevel.createHeader("Content-Type"); //$NON-NLS-1$
			header.setHeaderVal("multipart/mixed"); //$NON-NLS-1$
			header.recycle();
			
			// The related part must come before the file attachments, since those are added later
			// as further children of the top level.
			if(!embeds.isEmpty()) {
				// Add a multipart/related FIRST for the embeds and main content to go in
				bodyContainer = topLevel.createChildEntity();
				entities.add(bodyContainer);
				header = bodyContainer.createHeader("Content-Type"); //$NON-NLS-1$
				header.setHeaderVal("multipart/related"); //$NON-NLS-1$
				header.recycle();
				
				bodyEntity = bodyContainer.createChildEntity();
				entities.add(bodyEntity);
			} else {
				// Just put the body in there
				bodyEntity = topLevel.createChildEntity();
				entities.add(bodyEntity);
			}
		} else if(!embeds.isEmpty()) {
			// Use a multipart/related for main/embed pairs
			
			topLevel.setPreamble("This is a multipart message in MIME format."); //$NON-NLS-1$
			header = topLevel.createHeader("Content-Type"); //$NON-NLS-1$
			header.setHeaderVal("multipart/related"); //$NON-NLS-1$
			header.recycle();
			
			// Use that as the body container, which will mean that the embeds are added to it, too
			bodyContainer = topLevel;
			
			bodyEntity = topLevel.createChildEntity();
			entities.add(bodyEntity);
		}
		
		// Reached only if the branches above miss a combination; every listed case sets the body
		// entity.
		if(bodyEntity == null) {
			throw new IllegalStateException("Unable to properly construct MIME tree"); //$NON-NLS-1$
		}
		
		// With alternates the body entity becomes a multipart/alternative whose first child is the
		// main text, followed by one child per alternate.
		if(!alternates.isEmpty()) {
			// Create a multipart/alternative container
			Stream emptyStream = session.createStream();
			emptyStream.writeText(""); //$NON-NLS-1$
			bodyEntity.setContentFromText(emptyStream, "multipart/alternative", 1725); //$NON-NLS-1$
			emptyStream.close();
			emptyStream.recycle();

			MIMEEntity mainBody = bodyEntity.createChildEntity();
			
			Stream mimeStream = session.createStream();
			mimeStream.writeText(textValue);
			// Only this path checks whether the text is HTML; the path without alternates always
			// labels the body text/html.
			if(DocumentConverterUtil.isProbablyHTML(textValue)) {
				mainBody.setContentFromText(mimeStream, "text/html", 1725); //$NON-NLS-1$
			} else {
				mainBody.setContentFromText(mimeStream, "text/plain", 1725); //$NON-NLS-1$
			}
			mimeStream.close();
			mimeStream.recycle();
			
			MIMEHeader contentType = mainBody.getNthHeader("Content-Type"); //$NON-NLS-1$
			contentType.setParamVal("charset", "\"UTF-8\""); //$NON-NLS-1$ //$NON-NLS-2$
			contentType.recycle();
			
			for(Attachment att : alternates) {
				MIMEEntity altEntity = bodyEntity.createChildEntity();
			
				// Copy bytes in instead of streaming
				Content value = att.getContent();
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					value.copyTo(baos);
					baos.flush();
					Stream altStream = session.createStream();
					altStream.write(baos.toByteArray());
					altEntity.setContentFromBytes(altStream, att.getMimeType(), 1725);
					altStream.close();
					altStream.recycle();
				} finally {
					value.close();
				}
			}
		} else {	
		
			Stream mimeStream = session.createStream();
			mimeStream.writeText(textValue);
			bodyEntity.setContentFromText(mimeStream, "text/html", 1725); //$NON-NLS-1$
			mimeStream.close();
			mimeStream.recycle();
			
			MIMEHeader contentType = bodyEntity.getNthHeader("Content-Type"); //$NON-NLS-1$
			contentType.setParamVal("charset", "\"UTF-8\""); //$NON-NLS-1$ //$NON-NLS-2$
			contentType.recycle();
			
		}

		
		for(Attachment att : embeds) {
			// Embeds need a related container; a missing one is reported here instead of attaching
			// images to the wrong parent.
			if(bodyContainer == null) {
				throw new IllegalStateException("Unable to properly construct MIME tree"); //$NON-NLS-1$
			}
			
			String name = att.getName();
			int delimIndex = name.indexOf("||"); //$NON-NLS-1$
			int extIndex = name.lastIndexOf('.');
			// For embeds the Content-ID is the text between "||" and the last dot, matching the
			// cid written into the HTML.
			String fileName = name.substring(delimIndex+2, extIndex);
			
			MIMEEntity embedEntity = bodyContainer.createChildEntity();
			
			fillAttachmentEntity(session, att, embedEntity, fileName, true);
			
			embedEntity.recycle();
		}
		
		for(Attachment att : attach) {
			String name = att.getName();
			int delimIndex = name.indexOf("^^"); //$NON-NLS-1$
			// For file attachments everything after "^^" is the file name, extension included.
			String fileName = name.substring(delimIndex+2);
			
			MIMEEntity embedEntity = topLevel.createChildEntity();
			
			fillAttachmentEntity(session, att, embedEntity, fileName, false);
			
			embedEntity.recycle();
		}

		// Entities must be closed before the collected handles are recycled, or the MIME content
		// may not be saved to the item.
		doc.closeMIMEEntities(true, itemName);
		doc.recycle(entities);
			
	}
	
	/**
	 * Writes one attachment into an entity. Embeds get only the MIME type and a Content-ID; file
	 * attachments also carry a name parameter and a Content-Disposition with the file name.
	 */
	public static void fillAttachmentEntity(Session session, Attachment att, MIMEEntity entity, String fileName, boolean embed) throws NotesException, JsonException {
		String mimeType = null;
		if(embed) {
			mimeType = att.getMimeType();
		} else {
			mimeType = StringUtil.format("{0}; name=\"{1}\"", att.getMimeType(), fileName); //$NON-NLS-1$
		}
		
		// Copy the stream locally before writing it to the entity
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream attStream = att.getInputStream();
		try {
			StreamUtil.copyStream(attStream, baos);
		} catch(IOException e) {
			throw new JsonException(e);
		} finally {
			StreamUtil.close(attStream);
		}
		
		byte[] attData = baos.toByteArray();
		
		Stream mimeStream = session.createStream();
		mimeStream.write(attData);
		entity.setContentFromBytes(mimeStream, mimeType, 1730);
		mimeStream.close();
		mimeStream.recycle();
		
		// For embeds, set the Content-ID header; for attachments, use Content-Disposition with the filename
		
		MIMEHeader header;
		
		if(embed) {
			header = entity.createHeader("Content-ID"); //$NON-NLS-1$
			// The Content-ID is wrapped in angle brackets while the HTML refers to it as bare
			// "cid:name".
			header.setHeaderVal(new StringBuilder("<").append(fileName).append(">").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			header.recycle();
		} else {
			header = entity.createHeader("Content-Disposition"); //$NON-NLS-1$
			header.setHeaderValAndParams(StringUtil.format("attachment; filename=\"{0}\"", fileName)); //$NON-NLS-1$
			header.recycle();
		}
	}
	
	private static String _urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
		} catch(UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds "?replicaId=…" and an optional "&serverHint=…" only when the link points at another
	 * database; returns whether a query string was started, so later parameters use "&".
	 */
	private static boolean _appendReplicaId(StringBuilder result, String currentReplicaId, String replicaId, String serverHint) {
		if(StringUtil.isNotEmpty(replicaId) && !StringUtil.equals(replicaId, currentReplicaId)) {
			result.append('?');
			result.append(RichTextUtil.DOCLINK_PARAM_REPLICAID);
			result.append('=');
			result.append(_urlEncode(replicaId));
			
			if(StringUtil.isNotEmpty(serverHint)) {
				result.append('&');
				result.append(RichTextUtil.DOCLINK_PARAM_SERVERHINT);
				result.append('=');
				result.append(_urlEncode(serverHint));
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a Pelmerio link from Notes link parts. A document ID wins over a view ID, which wins
	 * over a replica ID, e.g. doc "ABC" with view "V1" in the current database gives
	 * "$document-link/ABC?viewId=V1". Returns null when all three are empty.
	 */
	private static String _constructDoclink(String currentReplicaId, String replicaId, String viewId, String documentId, String serverHint) {
		if(StringUtil.isNotEmpty(documentId)) {
			StringBuilder result = new StringBuilder(RichTextUtil.DOCLINK_BASE_DOC);
			result.append('/');
			result.append(_urlEncode(documentId));
			
			boolean appendedParams = _appendReplicaId(result, currentReplicaId, replicaId, serverHint);

			if(StringUtil.isNotEmpty(viewId)) {
				if(appendedParams) {
					result.append('&');
				} else {
					result.append('?');
				}
				result.append(RichTextUtil.DOCLINK_PARAM_VIEWID);
				result.append('=');
				result.append(_urlEncode(viewId));
			}
			
			return result.toString();
		} else if(StringUtil.isNotEmpty(viewId)) {
			StringBuilder result = new StringBuilder(RichTextUtil.DOCLINK_BASE_VIEW);
			result.append('/');
			result.append(_urlEncode(viewId));
			
			_appendReplicaId(result, currentReplicaId, replicaId, serverHint);
			
			return result.toString();
		} else if(StringUtil.isNotEmpty(replicaId)) {
			// Then it's a database link; the replica ID is only included for other databases
			StringBuilder result = new StringBuilder(RichTextUtil.DOCLINK_BASE_DB);
			
			// A link to the current database yields bare "$database-link" with no replica or
			// server hint.
			if(StringUtil.isNotEmpty(replicaId) && !StringUtil.equals(replicaId, currentReplicaId)) {
				result.append('/');
				result.append(_urlEncode(replicaId));
				
				if(StringUtil.isNotEmpty(serverHint)) {
					result.append('?');
					result.append(RichTextUtil.DOCLINK_PARAM_SERVERHINT);
					result.append('=');
					result.append(_urlEncode(serverHint));
				}
			}
			
			return result.toString();
		}
	
		return null;
	}

	/*
	 * Process the Pelmerio-style RTE doclinks into Domino Doclinks
	 */
	private static StringBuffer _processPelmerioDoclinks(Session session, String replicaId, String body) throws NotesException {
		Matcher matcher = DOCLINK_PATTERN_DARWINODOC.matcher(body);
		StringBuffer result = new StringBuffer();
		while(matcher.find()) {
			String docId = matcher.group(2);
			String query = matcher.group(3);
			Map<String,String> param = _parseParams(query);
			
			StringBuilder replacer = new StringBuilder("href=\"Notes://"); //$NON-NLS-1$
			String serverHint = param.get(RichTextUtil.DOCLINK_PARAM_SERVERHINT);
			if(StringUtil.isNotEmpty(serverHint)) {
				replacer.append(_urlEncode(_cn(session, serverHint)));
			}
			replacer.append('/');
			
			String linkReplicaId = param.get(RichTextUtil.DOCLINK_PARAM_REPLICAID);
			if(StringUtil.isNotEmpty(linkReplicaId)) {
				replacer.append(_urlEncode(linkReplicaId));
			} else {
				replacer.append(_urlEncode(replicaId));
			}
			replacer.append('/');
			
			String viewId = param.get(RichTextUtil.DOCLINK_PARAM_VIEWID);
			if(StringUtil.isNotEmpty(viewId)) {
				replacer.append(_urlEncode(viewId));
			} else {
				// A document link without a view uses "0" in the view slot, which the Notes link
				// pattern also accepts.
				replacer.append('0');
			}
			replacer.append('/');
			
			replacer.append(_urlEncode(docId));
			replacer.append('"');
			
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacer.toString()));
		}
		matcher.appendTail(result);
		
		matcher = DOCLINK_PATTERN_DARWINOVIEW.matcher(result.toString());
		result = new StringBuffer();
		while(matcher.find()) {
			String viewId = matcher.group(2);
			String query = matcher.group(3);
			Map<String,String> param = _parseParams(query);
			
			StringBuilder replacer = new StringBuilder("href=\"Notes://"); //$NON-NLS-1$
			String serverHint = param.get(RichTextUtil.DOCLINK_PARAM_SERVERHINT);
			if(StringUtil.isNotEmpty(serverHint)) {
				replacer.append(_urlEncode(_cn(session, serverHint)));
			}
			replacer.append('/');
			
			String linkReplicaId = param.get(RichTextUtil.DOCLINK_PARAM_REPLICAID);
			if(StringUtil.isNotEmpty(linkReplicaId)) {
				replacer.append(_urlEncode(linkReplicaId));
			} else {
				replacer.append(_urlEncode(replicaId));
			}
			replacer.append('/');
			
			replacer.append(_urlEncode(viewId));
			replacer.append('"');
			
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacer.toString()));
		}
		matcher.appendTail(result);
		
		matcher = DOCLINK_PATTERN_DARWINODB.matcher(result.toString());
		result = new StringBuffer();
		while(matcher.find()) {
			String linkReplicaId = matcher.group(2);
			String query = matcher.group(3);
			Map<String,String> param = _parseParams(query);
			
			StringBuilder replacer = new StringBuilder("href=\"Notes://"); //$NON-NLS-1$
			String serverHint = param.get(RichTextUtil.DOCLINK_PARAM_SERVERHINT);
			if(StringUtil.isNotEmpty(serverHint)) {
				replacer.append(_urlEncode(_cn(session, serverHint)));
			}
			replacer.append('/');
			
			if(StringUtil.isNotEmpty(linkReplicaId)) {
				replacer.append(_urlEncode(linkReplicaId));
			} else {
				replacer.append(_urlEncode(replicaId));
			}
			replacer.append('"');
			
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacer.toString()));
		}
		matcher.appendTail(result);
		
		return result;
	}
	
	/**
	 * Keeps only the first value of any repeated parameter; an empty or null query gives an empty,
	 * unmodifiable map.
	 */
	private static Map<String, String> _parseParams(String queryString) {
		if(StringUtil.isEmpty(queryString)) {
			return Collections.emptyMap();
		}
		@SuppressWarnings("deprecation")
		Map<String, String[]> params = HttpUtils.parseQueryString(queryString);
		Map<String, String> result = new HashMap<String, String>();
		for(Map.Entry<String, String[]> entry : params.entrySet()) {
			result.put(entry.getKey(), entry.getValue()[0]);
		}
		return result;
	}
	
	/**
	 * Reduces a server hint to its common name; the Name handle is recycled even if the lookup
	 * throws.
	 */
	private static String _cn(Session session, String name) throws NotesException {
		Name nameObj = session.createName(name);
		try {
			return nameObj.getCommon();
		} finally {
			nameObj.recycle();
		}
	}
}
