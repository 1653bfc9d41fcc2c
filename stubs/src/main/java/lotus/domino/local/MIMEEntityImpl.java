/* Stand-in for Domino's lotus.domino.MIMEEntity and MIMEHeader (not in this repository): a tree of MIME
 * entities being built for a document; closing it writes one MIME part item (headers and content) per
 * entity, depth first. Read back from the items, the first part is the root and the others its
 * children. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.Stream;

public class MIMEEntityImpl extends BaseImpl implements MIMEEntity {
	/** Encoding of setContentFromBytes/Text that keeps the bytes as they are (identity binary). */
	private static final int ENC_IDENTITY_BINARY = 1730;

	private final DocumentImpl doc;
	private final String itemName;
	private final MIMEEntityImpl parent;
	private final List<MIMEEntityImpl> children = new ArrayList<MIMEEntityImpl>();
	private final List<HeaderImpl> headers = new ArrayList<HeaderImpl>();
	private byte[] content = new byte[0];
	private String preamble;

	MIMEEntityImpl(DocumentImpl doc, String itemName, MIMEEntityImpl parent) {
		this.doc = doc;
		this.itemName = itemName;
		this.parent = parent;
	}

	static MIMEEntityImpl read(DocumentImpl doc, String name) {
		MIMEEntityImpl root = null;
		for(NItem i : doc.note.getAll(name)) {
			MIMEEntityImpl e = new MIMEEntityImpl(doc, name, root);
			for(String line : (i.meta==null ? "" : i.meta).split("\r?\n(?![ \t])")) {
				int colon = line.indexOf(':');
				if(colon>0) {
					e.createHeader(line.substring(0, colon).trim()).setHeaderVal(line.substring(colon+1).trim());
				}
			}
			e.content = i.bytes();
			if(root==null) {
				root = e;
			} else {
				root.children.add(e);
			}
		}
		return root;
	}

	void flatten(List<NItem> out) {
		NItem i = new NItem(itemName, NItem.MIME);
		StringBuilder h = new StringBuilder();
		for(HeaderImpl header : headers) {
			h.append(h.length()>0 ? "\r\n" : "").append(header.name).append(": ").append(header.value);
		}
		i.meta = h.toString();
		i.values.add(content.length==0 && preamble!=null ? preamble.getBytes(StandardCharsets.UTF_8) : content);
		out.add(i);
		for(MIMEEntityImpl c : children) {
			c.flatten(out);
		}
	}

	@Override
	public MIMEEntity createChildEntity() {
		MIMEEntityImpl c = new MIMEEntityImpl(doc, itemName, this);
		children.add(c);
		return c;
	}

	@Override
	public HeaderImpl createHeader(String name) {
		HeaderImpl h = new HeaderImpl(name);
		headers.add(h);
		return h;
	}

	@Override
	public HeaderImpl getNthHeader(String name) {
		for(HeaderImpl h : headers) {
			if(h.name.equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	private String baseType() {
		HeaderImpl h = getNthHeader("Content-Type");
		String t = h==null ? "text/plain" : h.value.split(";")[0].trim();
		return t.indexOf('/')<0 ? t+"/" : t;
	}

	@Override
	public String getContentType() {
		return baseType().substring(0, baseType().indexOf('/'));
	}

	@Override
	public String getContentSubType() {
		return baseType().substring(baseType().indexOf('/')+1);
	}

	@Override
	public MIMEEntity getFirstChildEntity() {
		return children.isEmpty() ? null : children.get(0);
	}

	@Override
	public MIMEEntity getNextSibling() {
		if(parent==null) {
			return null;
		}
		int i = parent.children.indexOf(this);
		return i+1<parent.children.size() ? parent.children.get(i+1) : null;
	}

	@Override
	public void setPreamble(String preamble) {
		// Only an entity without content keeps its preamble: flatten then writes it as the body
		// and drops it once there is content, whereas Domino keeps the preamble of a multipart
		// entity apart from its content.
		this.preamble = preamble;
	}

	@Override
	public void setContentFromText(Stream stream, String contentType, int encoding) {
		setContent(stream, contentType, encoding);
	}

	@Override
	public void setContentFromBytes(Stream stream, String contentType, int encoding) {
		setContent(stream, contentType, encoding);
	}

	/**
	 * The stream's bytes are stored unchanged whatever the encoding, unlike Domino, which encodes
	 * the content as the encoding asks (base64, for example); here the encoding only adds a binary
	 * Content-Transfer-Encoding header when none is set.
	 */
	private void setContent(Stream stream, String contentType, int encoding) {
		HeaderImpl h = getNthHeader("Content-Type");
		(h==null ? createHeader("Content-Type") : h).setHeaderVal(contentType);
		if(encoding==ENC_IDENTITY_BINARY && getNthHeader("Content-Transfer-Encoding")==null) {
			createHeader("Content-Transfer-Encoding").setHeaderVal("binary");
		}
		content = ((StreamImpl)stream).toBytes();
	}

	@Override
	public void remove() {
		if(parent==null) {
			doc.removeItem(itemName);
		} else {
			parent.children.remove(this);
		}
	}

	static final class HeaderImpl extends BaseImpl implements MIMEHeader {
		final String name;
		String value = "";

		HeaderImpl(String name) {
			this.name = name;
		}

		@Override
		public boolean setHeaderVal(String value) {
			this.value = value;
			return true;
		}

		@Override
		public boolean setHeaderValAndParams(String value) {
			return setHeaderVal(value);
		}

		@Override
		public boolean setParamVal(String param, String paramValue) {
			value = value.replaceAll("(?i);\\s*"+java.util.regex.Pattern.quote(param)+"=[^;]*", "")+"; "+param+"="+paramValue;
			return true;
		}
	}
}
