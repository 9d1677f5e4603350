package com.sl.surveyor.report.store;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.utils.JDOMUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Writes view categories and their views to the views XML (all_views.xml) and reads them back.
 * <pre>
 * &lt;views&gt;
 *   &lt;category name="..." enabled="true"&gt;
 *     &lt;view name="..." enabled="true" last-modified="ms" description="@inline"&gt;&lt;![CDATA[description]]&gt;
 *       &lt;function-tag property="value" ...&gt; input functions as child elements &lt;/function-tag&gt;
 *     &lt;/view&gt;
 *   &lt;/category&gt;
 * &lt;/views&gt;
 * </pre>
 * An attribute whose value is "@inline" takes its value from the element's text. Functions are
 * built through {@link FunFactory#getFunction}, one per element, from the element's attributes.
 */
public class ViewExportImport {
	private static final Logger logger = Logger.getLogger(ViewExportImport.class);

	public static final String INLINE = "@inline";

	/**
	 * Writes the categories with their views, then closes the writer. The groups, enums, stored
	 * intervals and libraries that the views' properties refer to are added to the given sets.
	 *
	 * @param loadViews when true, views that are not loaded are loaded from the view store for
	 *        the export and unloaded again afterwards; otherwise only their metadata is written
	 */
	public void writeAsXMLAndClose(Collection<ViewCategory> categories, Writer out, boolean loadViews, Set<AnGroup> refGroups,
			Set<PropEnum> enums, Set<IntervalDefinition> intervals, Set<SurveyorLibrary> refLibraries) throws IOException {
		try {
			Element root = new Element("views");
			for (ViewCategory vc : new TreeSet<ViewCategory>(categories)) {
				root.addContent(toJDOM(vc, loadViews, refGroups, enums, intervals, refLibraries));
			}
			if (!JDOMUtils.outputDocument(root, out, true)) {
				throw new IOException("Could not write the views XML");
			}
		} finally {
			out.close();
		}
	}

	private Element toJDOM(ViewCategory vc, boolean loadViews, Set<AnGroup> refGroups, Set<PropEnum> enums,
			Set<IntervalDefinition> intervals, Set<SurveyorLibrary> refLibraries) {
		Element catElem = new Element("category");
		catElem.setAttribute("name", vc.getName());
		catElem.setAttribute("enabled", Boolean.toString(vc.isEnabled()));
		for (ViewInfo vi : new TreeSet<ViewInfo>(vc.getViews())) {
			boolean loadedHere = false;
			if (!vi.isLoaded() && loadViews && vi.isFromViewstore()) {
				App.getViews().loadView(vi, false);
				loadedHere = vi.isLoaded();
			}
			if (vi.isLoaded()) {
				for (Function f : vi.getInputs()) {
					collectReferences(f, refGroups, enums, intervals, refLibraries);
				}
			}
			catElem.addContent(vi.toJDOM());
			if (loadedHere) {
				vi.unload();
			}
		}
		for (ViewCategory sub : new TreeSet<ViewCategory>(vc.getCategories())) {
			catElem.addContent(toJDOM(sub, loadViews, refGroups, enums, intervals, refLibraries));
		}
		return catElem;
	}

	private void collectReferences(Function f, Set<AnGroup> refGroups, Set<PropEnum> enums, Set<IntervalDefinition> intervals,
			Set<SurveyorLibrary> refLibraries) {
		for (PropertyDef pd : f.getProperties().values()) {
			Object v = pd.getPropertyValue();
			if (pd.getMode() == PropertyMode.PICK_LIST && v instanceof PropEnum) {
				PropEnum pe = (PropEnum) v;
				if (pe.getName() != null && PropertyDef.getEnum(pe.getName()) != null && enums != null) {
					enums.add(pe);
				}
				for (Object ev : pe.getValues().values()) {
					collectReference(ev, refGroups, intervals, refLibraries);
				}
			} else {
				collectReference(v, refGroups, intervals, refLibraries);
			}
		}
		for (Function input : f.getInputs()) {
			collectReferences(input, refGroups, enums, intervals, refLibraries);
		}
	}

	private void collectReference(Object v, Set<AnGroup> refGroups, Set<IntervalDefinition> intervals, Set<SurveyorLibrary> refLibraries) {
		if (v instanceof AnGroup && refGroups != null) {
			refGroups.add((AnGroup) v);
		} else if (v instanceof IntervalDefinition && intervals != null && App.getIntervals() != null
				&& App.getIntervals().getStoredIntervals().containsValue(v)) {
			// only stored intervals travel in user.properties; the others exist everywhere
			intervals.add((IntervalDefinition) v);
		} else if (v instanceof SurveyorLibrary && refLibraries != null) {
			refLibraries.add((SurveyorLibrary) v);
		}
	}

	/**
	 * Reads the views XML and hands every category, then each of its views with its element, to
	 * the visitor. Problems are reported to the visitor, nothing is thrown.
	 */
	public void loadViewCategoriesFromReader(Reader in, ViewVisitor visitor) {
		Element root;
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs of imported files
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(in);
			root = doc.getRootElement();
		} catch (JDOMException e) {
			String msg = "Could not read the views XML: " + e.getMessage();
			logger.warn(msg);
			logger.debug("", e);
			visitor.addMessage(EventMessage.Type.ERROR, msg, e);
			return;
		}
		for (Object o : root.getChildren("category")) {
			loadCategory((Element) o, null, visitor);
		}
	}

	private void loadCategory(Element catElem, ViewCategory parent, ViewVisitor visitor) {
		String enabled = catElem.getAttributeValue("enabled");
		ViewCategory vc = new ViewCategory(catElem.getAttributeValue("name"), enabled == null || Boolean.parseBoolean(enabled));
		if (parent != null) {
			vc.setParent(parent);
			parent.add(vc);
		}
		visitor.visit(vc);
		for (Object o : catElem.getChildren("view")) {
			Element viewElem = (Element) o;
			ViewInfo vi = new ViewInfo(viewElem.getAttributeValue("name"));
			vi.setEnabled(Boolean.parseBoolean(viewElem.getAttributeValue("enabled")));
			vi.setDescription(attributeValue(viewElem, "description"));
			String lastModified = viewElem.getAttributeValue("last-modified");
			if (lastModified != null) {
				try {
					vi.setLastModified(new Date(Long.parseLong(lastModified)));
				} catch (NumberFormatException e) {
					visitor.addMessage(EventMessage.Type.WARN, "View " + vi.getName() + " has an invalid last-modified value: " + lastModified);
				}
			}
			visitor.visit(vi, vc, viewElem);
		}
		for (Object o : catElem.getChildren("category")) {
			loadCategory((Element) o, vc, visitor);
		}
	}

	/**
	 * Builds the view's functions from its element and makes them the view's body.
	 *
	 * @return true when every function could be built
	 */
	public boolean loadView(ViewInfo vi, Element viewElem, ViewVisitor visitor) {
		int before = countErrors(visitor);
		List<Function> inputs = loadFunctions(viewElem.getChildren(), visitor);
		if (countErrors(visitor) > before) {
			visitor.addMessage(EventMessage.Type.ERROR, "View " + vi.getName() + " could not be loaded.");
			return false;
		}
		vi.setViewBody(new ViewBody(inputs));
		return true;
	}

	private static int countErrors(ViewVisitor visitor) {
		int n = 0;
		for (EventMessage m : visitor.getMessages()) {
			if (m.getType() == EventMessage.Type.ERROR || m.getType() == EventMessage.Type.FATAL) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Builds one function per element, each with its child elements as inputs. An element that
	 * names no known function is reported as an error and left out.
	 */
	public List<Function> loadFunctions(List<?> elements, ViewVisitor visitor) {
		List<Function> ret = new ArrayList<Function>();
		for (Object o : elements) {
			if (!(o instanceof Element)) {
				continue;
			}
			Element elem = (Element) o;
			List<Function> inputs = loadFunctions(elem.getChildren(), visitor);
			List<String> props = new ArrayList<String>();
			for (Object a : elem.getAttributes()) {
				Attribute attr = (Attribute) a;
				props.add(attr.getName() + "=" + attributeValue(elem, attr.getName()));
			}
			Collection<EventMessage> warnings = new ArrayList<EventMessage>();
			try {
				Function f = FunFactory.getFunction(elem.getName(), inputs, props.toArray(new String[props.size()]), warnings);
				if (f == null) {
					visitor.addMessage(EventMessage.Type.ERROR, "Unknown function '" + elem.getName() + "'");
				} else {
					ret.add(f);
				}
			} catch (NoSuchPropertyException e) {
				visitor.addMessage(EventMessage.Type.ERROR, "Function '" + elem.getName() + "': " + e.getMessage(), e);
			} catch (RuntimeException e) {
				visitor.addMessage(EventMessage.Type.ERROR, "Function '" + elem.getName() + "' could not be built: " + e.getMessage(), e);
			}
			for (EventMessage w : warnings) {
				logger.debug(w.getMessage());
			}
		}
		return ret;
	}

	/**
	 * The attribute's value, or the element's own text when the value is "@inline".
	 */
	private static String attributeValue(Element elem, String name) {
		String value = elem.getAttributeValue(name);
		if (INLINE.equals(value)) {
			StringBuilder sb = new StringBuilder();
			for (Object c : elem.getContent()) {
				if (c instanceof org.jdom.Text) {
					sb.append(((org.jdom.Text) c).getText());
				} else if (c instanceof org.jdom.CDATA) {
					sb.append(((org.jdom.CDATA) c).getText());
				}
			}
			return sb.toString().trim();
		}
		return value;
	}

	/**
	 * Brings views XML of packages made before 11.2 to the current form. The views XML form
	 * read here is the same for those versions, so the content is returned as it is.
	 */
	public byte[] migrateViews(byte[] viewsXml) {
		return viewsXml;
	}
}
