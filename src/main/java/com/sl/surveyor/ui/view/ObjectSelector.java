/*
 * Builds a cascade of selection lists, one per level of an object type's hierarchy from its top
 * level down to the target type, and returns what is chosen at the deepest level. init must run
 * after construction: it builds the boxes, links each to the one above, gives the initial
 * selection to the deepest box and shows the first box, whose setVisible cascades down the chain.
 * A persistent top level uses group and system pickers, while lower levels use checkmark lists fed
 * from the shared all collection. Changes surface as onChange events posted on this component.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SelectorFunction.SelectorType;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.SearchFilter;
import com.sl.surveyor.ui.Selector;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Vbox;

/**
 * A widget that presents the user with lists that can be used to select matching objects from a datastore
 */
public class ObjectSelector extends Vbox {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ObjectSelector.class);
	/**
	 * Event names that top-level boxes forward to this component when their group picker or system
	 * picker changes, so a listener can read getGroupFilter, getSystemFilter or getGroupValue.
	 */
	public static String ON_GROUP_FILTER_CHANGE = "onGroupFilterChange";
	public static String ON_SYSTEM_FILTER_CHANGE = "onSystemFilterChange";
	/** The type of objects that can be selected **/
	private ObjectType type;
	/** The list of selector lists, one per level **/
	private List<AbstractSelectorBox> selectors;
	/** True if the user is allowed to select the special "iterator" object type for rules **/
	private boolean iteratorAllowed;
	/** This map can be used to access the list for any given level, keyed by object type **/
	private Map<ObjectType, AbstractSelectorBox> objectTypeToBoxMap = new HashMap<ObjectType, AbstractSelectorBox>();
	/** The collection of all components to be shown in this selector */
	private Collection<? extends AnObjectInterface> all;
	/**
	 * Selector functions keyed by their "name" property; each box looks up its own entry by its
	 * level's type name, so at most one function applies per level.
	 */
	private Map<String, SelectorFunction> selectorFunctions = new HashMap<String, SelectorFunction>();

	/**
	 * A private copy of the constructor's current value, so clearing it in init never touches the
	 * caller's collection.
	 */
	private Collection<AnObjectInterface> initialValue;
	/**
	 * Container for every level box; hiding it while the iterator is checked keeps the lists'
	 * state for when it is unchecked.
	 */
	private Vbox selectorVB;
	private Checkbox iteratorCB;
	private SearchFilter systemFilter;
	private SearchFilter groupFilter;
	/**
	 * Stays null when no group was given or when the given group has the same name as the
	 * all-objects group, which means no group restriction.
	 */
	private AnObjectInterface groupValue;
	/**
	 * Newline-separated lines of the form typeName=template, applied to the box whose type name
	 * matches case-insensitively.
	 */
	private String displayTemplate;

	/**
	 * Creates a new ObjectSelector instance.
	 * 
	 * @param currVal
	 *            the initial value whose items are to be shown in the lists
	 * @param type
	 *            the type of items to be selected
	 * @param iteratorAllowed
	 *            if true then the user can choose the special "iterator" object type for rules
	 */
	public ObjectSelector(Collection<AnObjectInterface> currVal, ObjectType type, Collection<SelectorFunction> funcs, boolean iteratorAllowed,
			AnObjectInterface groupValue, SearchFilter groupFilter, SearchFilter systemFilter, String displayTemplate) {
		this.type = type;
		// An unavailable type gets only an explanatory label; every other field stays unset, which
		// is why init also returns early for it.
		if (type instanceof Unavailable) {
			new Label(type + " is unknown").setParent(this);
			return;
		}

		this.iteratorAllowed = iteratorAllowed;
		this.systemFilter = systemFilter;
		this.groupFilter = groupFilter;
		this.groupValue = groupValue;
		// The all-objects group is compared by name, not identity, so any instance carrying that
		// name counts as no restriction.
		if (groupValue != null && groupValue.getName().equals(PreviewWindow.getAllObjectsGroup(type).getName())) {
			this.groupValue = null;
		}
		this.displayTemplate = displayTemplate;
		if (currVal == null)
			currVal = new HashSet<AnObjectInterface>();
		else
			currVal = new HashSet<AnObjectInterface>(currVal);
		initialValue = currVal;
		setStyle("background-color: white; color: black; padding:2px ;border-style:solid; border-width:1px; border-color: gray lightgray lightgray gray");
		setSpacing("2px");
		setPack("start");

		// Decides whether the candidate list can be loaded now. Top-level types load their objects
		// directly; deeper types load everything only if their top level has no objects to pick
		// from. Otherwise all stays null until a top-level selection fills it.
		boolean shouldDiscoverAll = type.getDepth() == 1 || type.getDepth() > 1 && App.getData().getTopLevelObjects(type.getTopLevel()).isEmpty();

		if (shouldDiscoverAll) {
			// Find all objects
			if (type.getDepth() == 1)
				all = App.getData().getTopLevelObjects(type);
			else
				all = App.getData().getAllObjects(null, type);
		}

		if (funcs != null && !funcs.isEmpty()) {
			for (SelectorFunction f : funcs) {
				// A later function with the same name replaces an earlier one in the map.
				this.selectorFunctions.put((String) f.getPropertyValue("name"), f);
			}
		}

	}

	/**
	 * this method must be called after the object is instantiated
	 */
	public void init() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (type instanceof Unavailable) {
			return;
		}

		// The initial value counts as an iterator only if it holds exactly one object and that
		// object reports itself as the iterator.
		boolean isIterator = initialValue.size() == 1 && initialValue.iterator().next().isIterator();

		if (iteratorAllowed) {
			// Wire up the checkbox
			iteratorCB = new Checkbox("$iterator");
			appendChild(iteratorCB);
			// Checking the box hides the lists, so getSelectedObjects returns the iterator;
			// unchecking shows them again with their earlier selections. The event is posted only
			// while attached to a parent.
			iteratorCB.addEventListener("onCheck", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					if (iteratorCB.isChecked())
						hideSelectors();
					else
						showSelectors();
					// A value has been selected
					if (getParent() != null) {
						Events.postEvent("onChange", ObjectSelector.this, null);
					}
				}
			});
		} else {
			// Without a checkbox, an iterator initial value cannot be shown, so it is dropped and
			// the lists start empty.
			if (isIterator) {
				initialValue.clear();
				isIterator = false;
			}
			// this is a safety precaution. For the time being, we will not allow the
			// iterator to be used as the initial value of a property.
		}
		// The iterator object must not reach the deepest list as a selection, so it is removed
		// before the lists are built and is shown as the checked box instead.
		if (isIterator) {
			initialValue.clear();
		}
		buildSelectors(initialValue);
		// iteratorCB exists here because isIterator can only still be true when iteratorAllowed
		// was set.
		if (isIterator) {
			iteratorCB.setChecked(true);
			hideSelectors();
		}
	}

	/**
	 * This method creates the list boxes
	 * 
	 * @param initialSelections
	 *            the initial objects that need to be selected
	 */
	private void buildSelectors(Collection<AnObjectInterface> initialSelections) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		selectorVB = new Vbox();
		selectorVB.setSpacing("3px");
		this.appendChild(selectorVB);
		// The separator is added only when the iterator checkbox sits above the lists.
		selectors = new ArrayList();
		if (iteratorAllowed) {
			Separator sep = new Separator("horizontal");
			sep.setBar(true);
			selectorVB.appendChild(sep);
		}

		List<ObjectType> types = getTypeList(type);
		AbstractSelectorBox previous = null;
		// Each level gets a box chained to the previous one. A persistent depth-1 level gets group
		// and system pickers and forwards their filter-change events; every other level gets a
		// list box.
		for (ObjectType t : types) {
			AbstractSelectorBox sb;
			if (t.getDepth() == 1 && t.isPersistent()) {
				sb = new TopLevelSelectorBox(t, previous, selectorFunctions.get(t.getName()), groupFilter, groupValue, systemFilter);
				sb.addForward(ON_GROUP_FILTER_CHANGE, this, ON_GROUP_FILTER_CHANGE);
				sb.addForward(ON_SYSTEM_FILTER_CHANGE, this, ON_SYSTEM_FILTER_CHANGE);
			} else {
				sb = new SelectorBox(t, previous, selectorFunctions.get(t.getName()));
			}
			if (displayTemplate != null) {
				// For example, "disk=T1\nhost=T2" gives template T1 to the box for a type named
				// Disk. A line containing a second '=' splits into more than two parts and is
				// ignored, as is one with an empty right side.
				for (String template : displayTemplate.split("\n")) {
					String[] parts = template.split("=");
					if (parts.length == 2 && parts[0].equalsIgnoreCase(t.getName()) && !StringUtils.isEmpty(parts[1]))
						sb.setObjectTemplate(parts[1]);
				}
			}
			selectors.add(sb);
			objectTypeToBoxMap.put(t, sb);
			sb.setParent(selectorVB);
			previous = sb;
		}

		// Select the first list
		objectTypeToBoxMap.get(type).selectedObjects = initialSelections;
		selectors.get(0).setVisible(true);
	}

	/**
	 * Walks up the parent chain and prepends each type, so the list runs from the top level down
	 * to the target type, with the root left out. A depth-3 type yields three entries.
	 */
	private List<ObjectType> getTypeList(ObjectType type) {
		List<ObjectType> ret = new ArrayList<ObjectType>();
		ObjectType t = type;
		while (!t.isRoot()) {
			ret.add(0, t);
			t = t.getParent();
		}
		return ret;
	}

	/**
	 * @return the objects selected in the lists (or the iterator if the user so chose)
	 */
	public Collection<AnObjectInterface> getSelectedObjects() {
		Collection<AnObjectInterface> ret = null;
		// The iterator choice takes precedence over any list selections, which stay in place
		// behind the hidden lists.
		if (iteratorAllowed && iteratorCB.isChecked()) {
			ret = new HashSet<AnObjectInterface>();
			ret.add(AnObject.ITERATOR);
		} else {
			AbstractSelectorBox lhb = objectTypeToBoxMap.get(type);
			// Returns the deepest box's live collection, not a copy, so a caller that changes it
			// changes the box's state.
			ret = lhb.getSelectedBoxObjects();
		}
		return ret;
	}

	/**
	 * Base for one level in the chain. It keeps the level's selection, links to the boxes above
	 * and below, and decides whether the user picks at this level or a match does it for them.
	 */
	class AbstractSelectorBox extends Vbox {
		private static final long serialVersionUID = 1L;
		protected ObjectType boxType;
		protected Label unavailableLabel;
		/**
		 * Replaced by assignment in several places, so holders of an earlier reference may hold a
		 * stale collection.
		 */
		protected Collection<AnObjectInterface> selectedObjects = new HashSet<AnObjectInterface>();
		protected AbstractSelectorBox previous;
		protected AbstractSelectorBox next;
		protected SelectorFunction selFunc;
		protected boolean isSelectorVisible;
		/**
		 * Template for item labels, set from the display template; null means items show the plain
		 * object name.
		 */
		String objectTemplate = null;

		public AbstractSelectorBox(ObjectType t, AbstractSelectorBox previous, SelectorFunction selectorFunc) {
			boxType = t;
			this.previous = previous;
			selFunc = selectorFunc;
			setWidth("99%");
			setSpacing("1px");
			// Linking here lets a box's selection drive the box below it without any separate
			// wiring.
			if (previous != null)
				previous.setNext(this);

			unavailableLabel = new Label("No " + boxType.getName() + " objects available");
			unavailableLabel.setParent(this);

			// A MATCH function hides the picking widgets, and the box computes its selection by
			// matching instead. A missing function or a FILTER function keeps them visible.
			isSelectorVisible = selectorFunc == null || selectorFunc.getType() != SelectorType.MATCH;
		}

		public ObjectType getBoxType() {
			return boxType;
		}

		public AbstractSelectorBox getPrevious() {
			return previous;
		}

		public void setNext(AbstractSelectorBox next) {
			this.next = next;
		}

		public Collection<AnObjectInterface> getSelectedBoxObjects() {
			return selectedObjects;
		}

		public String getObjectTemplate() {
			return objectTemplate;
		}

		public void setObjectTemplate(String objectTemplate) {
			this.objectTemplate = objectTemplate;
		}

		/**
		 * At the deepest level a new selection is reported as onChange. At any other level it
		 * refreshes the shared candidate collection, which only the top-level box overrides, and
		 * shows the next box only if something is selected.
		 */
		protected void selectObjects(Collection<AnObjectInterface> objs) {
			selectedObjects = objs;
			if (getBoxType() == type)
				try {
					// A value has been selected
					Events.postEvent("onChange", ObjectSelector.this, null);
				} catch (Exception e) {
					// This can happen if the parent is unattached (the user is cycling through various selectors)
				}
			else {
				// populate the next selector and show it if anything is selected
				getAllObjectsForSelector();
				next.setVisible(!objs.isEmpty());
			}
		}

		/**
		 * No-op by default, so list boxes leave the shared all collection as it is.
		 */
		protected void getAllObjectsForSelector() {

		}

		/**
		 * Posting can throw while the component is detached, and that case is silently ignored.
		 */
		protected void sendOnChangeEvent() {
			try {
				// This list box has changed
				Events.postEvent("onChange", ObjectSelector.this, null);
			} catch (Exception e) {
				// This can happen if the parent is unattached (the user is cycling through various selectors)
			}
		}
	}

	/**
	 * One level shown as a multi-select checkmark list. At levels above the target type, objects
	 * that share a name are merged into a single grouped entry.
	 */
	class SelectorBox extends AbstractSelectorBox {
		private static final long serialVersionUID = 1L;
		private Listbox lb;

		public SelectorBox(ObjectType t, AbstractSelectorBox previous, SelectorFunction selFunc) throws ClassNotFoundException,
				InstantiationException, IllegalAccessException {
			super(t, previous, selFunc);
			Popup popup = new Menupopup();
			// The popup id is built from the type path so grouped entries can name it as their
			// context menu, which offers Expand All.
			popup.setId(boxType.getPath() + "_popup");
			popup.setParent(this);
			Menuitem expandMI = new Menuitem("Expand All");
			expandMI.setParent(popup);

			String labelStr = StringUtils.capitalize(getBoxType().getName() + ":");
			if (selFunc != null) {
				if (selFunc.getType() == SelectorType.FILTER) {
					labelStr += (" (" + selFunc.getValue() + ")");
				} else if (selFunc.getType() == SelectorType.MATCH) {
					labelStr += (" Matched (" + selFunc.getValue() + ")");
				}
			}

			lb = new Listbox();
			lb.setWidth("99%");
			Listhead lh = new Listhead();
			lh.setParent(lb);
			Listheader lhdr = new Listheader(labelStr);
			lhdr.setSort("auto");
			lhdr.setParent(lb.getListhead());
			lb.setRows(4);
			lb.setMultiple(true);
			lb.setCheckmark(true);
			lb.setDisabled(true);
			lb.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					// Builds the selection as the union of all checked entries, with grouped
					// entries contributing every object they hold.
					Collection<AnObjectInterface> objs = new HashSet<AnObjectInterface>();
					for (Listitem li : lb.getSelectedItems()) {
						if (li.getValue() instanceof Collection) {
							objs.addAll((Collection) li.getValue());
						} else if (li.getValue() != null) {
							objs.add((AnObject) li.getValue());
						}
					}
					selectObjects(objs);
				}
			});
			lb.setParent(this);

			// set visibility at initialization
			setVisible(false);

			expandMI.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					// The selection is copied first because expanding removes and inserts items
					// while iterating. Each grouped entry is replaced at its position by one
					// selected item per object, and the visible rows are then capped at four.
					for (Listitem selectedLI : new HashSet<Listitem>(lb.getSelectedItems())) {
						if (selectedLI.getValue() instanceof Collection) {
							Collection<AnObject> selObjs = (Collection) selectedLI.getValue();
							int index = lb.getIndexOfItem(selectedLI);
							selectedLI.setParent(null);
							for (AnObject o : selObjs) {
								Listitem newLI = createListitem(o);
								lb.getItems().add(index, newLI);
								lb.addItemToSelection(newLI);
							}
						}
					}
					if (lb.getItemCount() <= 4) {
						lb.setRows(lb.getItemCount());
					} else {
						lb.setRows(4);
					}
				}
			});

			// The list starts hidden under a MATCH function. setVisible keys on this list's
			// visibility to choose between populating the list and computing the match.
			lb.setVisible(isSelectorVisible);
		}

		/**
		 * Showing the box rebuilds its candidates and selections and cascades to the next box.
		 * Hiding it clears the selection and hides every box below. The deepest box also reports
		 * changes as onChange.
		 */
		public boolean setVisible(boolean visible) {
			App.getGroups();
			// A snapshot of the selection taken before it is rebuilt, compared at the end to
			// decide whether the deepest box reports a change.
			Collection<AnObjectInterface> previousSelectedObjects = new HashSet<AnObjectInterface>(selectedObjects);
			if (visible) {
				// pre populate the list
				Collection<AnObjectInterface> availableAnObjects = new HashSet<AnObjectInterface>();
				Collection<AnObjectInterface> parentObjects = null;
				if (previous != null)
					parentObjects = previous.getSelectedBoxObjects();

				// Each candidate is lifted to its ancestor at this box's level, so level-3 objects
				// in all become their level-2 parents in a level-2 box. Only ancestors whose
				// parent is selected in the box above are kept.
				for (AnObjectInterface o : all) {
					ObjectType t = o.getType();
					while (!t.equals(boxType)) {
						t = t.getParent();
						o = o.getParent();
					}

					if (parentObjects != null && !parentObjects.contains(o.getParent())) {
						continue;
					}

					availableAnObjects.add(o);
				}

				SelectorFunction sel = selectorFunctions.get(boxType.getName());

				// A visible list is populated from the candidates; otherwise the match branch
				// below computes the selection without showing anything.
				if (lb.isVisible()) {
					SelectorFunction options = selectorFunctions.get(boxType.getName());
					if (options != null && options.getType() == SelectorType.FILTER) {
						SearchFilter f = new SearchFilter(options.getValue(), false, false, Integer.MAX_VALUE);
						availableAnObjects = f.filterItems(availableAnObjects);
					}

					Collection<?> listObjects = availableAnObjects;
					// For example, two objects named eth0 under different parents become one
					// HashSet entry labelled "[ eth0 ]" with tooltip "2 items". The target level
					// never merges, so each object can be chosen individually.
					if (boxType != type) {
						// Objects sharing a name are shown as one group entry
						Map<String, Object> map = new HashMap<String, Object>();
						for (AnObjectInterface o : availableAnObjects) {
							if (map.containsKey(o.getName())) {
								Object existingObj = map.get(o.getName());
								if (existingObj instanceof AnObject) {
									Collection<AnObjectInterface> multi = new HashSet<AnObjectInterface>();
									multi.add((AnObject) existingObj);
									multi.add(o);
									map.put(o.getName(), multi);
								} else {
									((Collection) existingObj).add(o);
								}
							} else {
								map.put(o.getName(), o);
							}
						}
						listObjects = map.values();
					}

					lb.getItems().clear();
					List<Object> sorted = new ArrayList(listObjects);
					sortCollection(sorted);
					Collection<String> selPaths = new HashSet<String>();
					// This calls the outer getSelectedObjects, so the paths come from the deepest
					// box's selection. When this is the deepest box, that is the same collection
					// cleared just below, so its paths must be collected first.
					Collection<AnObjectInterface> selObjects = getSelectedObjects();
					for (AnObjectInterface o : selObjects) {
						selPaths.add(o.getPath());
					}
					selectedObjects.clear();
					for (Object data : sorted) {
						Listitem li = createListitem(data);
						li.setParent(lb);
						if (data instanceof AnObject) {
							for (String p : selPaths) {
								boolean selected = false;
								// At the target level an entry is selected when its own path is
								// among the selected paths. Above it, an entry is selected when
								// some selected path starts with the entry's path plus "/", making
								// it an ancestor.
								if (getBoxType().equals(type))
									selected = selPaths.contains(((AnObject) data).getPath());
								else
									selected = p.startsWith(((AnObject) data).getPath() + "/");
								if (selected) {
									li.setSelected(true);
									selectedObjects.add((AnObject) data);
									break;
								}
							}
						} else {
							// A grouped entry is selected as a whole, adding all its objects, as
							// soon as any one of them matches.
							Collection<AnObject> objs = (Collection<AnObject>) data;
							for (AnObject o : objs) {
								for (String p : selPaths) {
									boolean selected = false;
									if (getBoxType().equals(type))
										selected = selPaths.contains(o.getPath());
									else
										selected = p.startsWith(o.getPath() + "/");
									if (selected) {
										li.setSelected(true);
										selectedObjects.addAll(objs);
										break;
									}
								}
							}
						}

					}

					// Shows min(4, number of entries) rows, so 2 entries give 2 rows and 9 entries
					// give 4.
					int newListBoxSize = 4;
					if (listObjects.size() < 4) {
						newListBoxSize = listObjects.size();
					}
					lb.setRows(newListBoxSize);

					if (listObjects.size() == 0) {
						unavailableLabel.setVisible(true);
					} else {
						unavailableLabel.setVisible(false);
					}
					lb.setVisible(true);

				} else {

					// The match expression filters the candidates into the selection, the label
					// shows the match count, and a non-empty result is passed on through
					// selectObjects so lower levels still fill in.
					if (sel != null && sel.getType() == SelectorType.MATCH) {
						SearchFilter sf = new SearchFilter(sel.getValue(), false, false, Integer.MAX_VALUE);
						selectedObjects = sf.filterItems(availableAnObjects);
						int amount = selectedObjects.size();
						unavailableLabel
								.setValue(selFunc.getValue() + " ( Matched " + StringUtils.getNumberedAmount(getBoxType().getName(), amount) + " )");
					}

					lb.setVisible(false);
					if (!selectedObjects.isEmpty()) {
						selectObjects(selectedObjects);
					}
				}
				// Only a visible list drives the next box here: it is refreshed and shown when
				// anything is checked, and hidden otherwise.
				if (next != null && lb.isVisible()) {
					if (lb.getSelectedCount() > 0) {
						getAllObjectsForSelector();
						next.setVisible(true);
					} else {
						next.setVisible(false);
					}
				}
			} else {
				selectedObjects.clear();
				if (next != null)
					next.setVisible(false);
			}

			// isVisible still reports the state before this call. So the deepest box reports a
			// change when it goes from shown to hidden, or when it is shown again with a different
			// selection.
			if (getBoxType() == type) {
				if (isVisible() && !visible) {
					sendOnChangeEvent();
				} else if (isVisible() && visible) {
					if (!previousSelectedObjects.equals(selectedObjects)) {
						sendOnChangeEvent();
					}
				}

			}
			return super.setVisible(visible);
		}

		/**
		 * Single objects are labelled through the template, falling back to the plain name if the
		 * template fails, and show their path as a tooltip. Grouped entries show the first
		 * object's name in brackets, their size and the Expand All menu.
		 */
		private Listitem createListitem(Object data) {
			Listitem li = new Listitem("", data);
			if (data instanceof AnObject) {
				AnObject o = (AnObject) data;
				String label = o.getName();
				if (objectTemplate != null) {
					Map<String, Object> bindings = new HashMap<String, Object>();
					bindings.put("object", o);
					try {
						label = StringUtils.applyTemplate(objectTemplate, "object-selector", bindings);
					} catch (Exception e) {
						logger.warn("Error in object-selector template: " + e.getMessage());
					}
				}
				li.setLabel(label);
				li.setValue(data);
				li.setTooltiptext(o.getPath());
			} else {
				Collection<AnObject> multiObj = (Collection<AnObject>) data;
				AnObject o = multiObj.iterator().next();
				li.setLabel("[ " + o.getName() + " ]");
				li.setTooltiptext(multiObj.size() + " items");
				li.setContext(boxType.getPath() + "_popup");
			}
			return li;
		}
	}

	/**
	 * The top level shown as a group picker and a system picker. Choosing a system loads every
	 * target-type object beneath it into the shared all collection for the lists below.
	 */
	class TopLevelSelectorBox extends AbstractSelectorBox {
		private static final long serialVersionUID = 1L;
		Selector groupSelector;
		Selector systemSelector;
		private Vbox systemVB;
		AnObject allCompGroup;

		public TopLevelSelectorBox(ObjectType t, AbstractSelectorBox previous, SelectorFunction selFunc, SearchFilter groupFilter,
				AnObjectInterface groupValue, SearchFilter systemFilter) {
			super(t, previous, selFunc);
			// Kept so the group listener can recognise the all-objects choice by identity.
			allCompGroup = PreviewWindow.getAllObjectsGroup(t);

			String labelStr = StringUtils.capitalize(getBoxType().getName() + ":");
			if (selFunc != null) {
				if (selFunc.getType() == SelectorType.FILTER) {
					labelStr += (" (" + selFunc.getValue() + ")");
				} else if (selFunc.getType() == SelectorType.MATCH) {
					labelStr += (" Matched (" + selFunc.getValue() + ")");
				}
			}

			systemVB = new Vbox();
			systemVB.setWidth("99%");
			systemVB.setSpacing("3px");
			systemVB.setParent(this);

			// Don't show the selector if a match is defined for it
			if (isSelectorVisible) {
				Collection<AnObjectInterface> availableSystems;
				AnObjectInterface defaultGroup = null;
				Collection<AnObjectInterface> availableGroups;
				boolean showGroupFilterWidgets = true;
				// A FILTER function replaces the group picker with its own search: the parameter
				// groupFilter is reassigned to match the function's value and lists only the
				// top-level objects that pass it. The default group is a stand-alone group named
				// after that value, and the group filter widgets are hidden.
				if (selFunc != null && selFunc.getType() == SelectorType.FILTER) {
					groupFilter = new SearchFilter(selFunc.getValue(), false, false, Integer.MAX_VALUE);
					availableSystems = groupFilter.filterItems(App.getData().getTopLevelObjects(t));
					defaultGroup = new AnGroupImpl(-2, selFunc.getValue());
					availableGroups = new ArrayList<AnObjectInterface>();
					showGroupFilterWidgets = false;
				} else {
					// Otherwise systems come from the preset group, if given, or all top-level
					// objects. The offered groups are every group holding this type or mixed
					// members, except the root and exclusion groups.
					Collection<AnObject> allComps = new HashSet<AnObject>(App.getData().getTopLevelObjects(t));
					if (groupValue != null) {
						allComps = ((AnGroup) groupValue).getDescendants(t, true, true);
					}
					availableSystems = (Collection) allComps;
					Groups groups = App.getGroups();
					availableGroups = new ArrayList<AnObjectInterface>();
					defaultGroup = allCompGroup;
					AnGroup rootGroup = groups.getRootGroup();
					AnGroup exclusionGroup = groups.getExclusionGroup();
					for (AnObject gr : rootGroup.getDescendants(ObjectType.GROUP, false, true)) {
						AnGroup g = (AnGroup) gr;
						if ((g.getMemberType().isMixed() || boxType.equals(g.getMemberType())) && g != rootGroup && g != exclusionGroup)
							availableGroups.add(g);
					}
				}
				applyMetricSupport(availableSystems, type);

				if (t.isTopLevel()) {
					Label groupLabel = new Label(StringUtils.capitalize(t.getName()) + " Group:");
					groupLabel.setStyle("font-weight:bold");
					groupSelector = new Selector(groupLabel, groupFilter, defaultGroup, null);
					groupSelector.setItems(availableGroups);
					if (groupValue != null) {
						groupSelector.setValue(groupValue);
					}
					groupSelector.setParent(systemVB);
					if (!showGroupFilterWidgets)
						groupSelector.hideFilterWidgets();
				}
				Label systemLabel = new Label(StringUtils.capitalize(t.getName()) + ":");
				systemLabel.setStyle("font-weight:bold");
				systemSelector = new Selector(systemLabel, systemFilter, null, null);
				systemSelector.setItems(availableSystems);
				systemSelector.setParent(systemVB);
				// Picking a system makes it the whole selection for this level, or an empty
				// selection when the picker is cleared.
				systemSelector.addEventListener("onSelect", new EventListener() {
					public void onEvent(Event event) throws Exception {
						AnObjectInterface selectedSystem = (AnObject) systemSelector.getValue();
						Collection<AnObjectInterface> selItems = new HashSet<AnObjectInterface>();
						if (selectedSystem != null)
							selItems.add(selectedSystem);
						selectObjects(selItems);
					}
				});
				systemSelector.addForward("onChange", this, ObjectSelector.ON_SYSTEM_FILTER_CHANGE);
				if (t.isTopLevel()) {
					groupSelector.addEventListener("onSelect", new EventListener() {
						public void onEvent(Event event) throws Exception {
							// Choosing the all-objects group lists every top-level object again;
							// any other group lists its descendants of this type. Both are
							// narrowed by metric support before the system picker is refilled.
							AnGroup g = (AnGroup) groupSelector.getValue();
							Collection<AnObject> systems = new HashSet<AnObject>();
							if (g == allCompGroup)
								systems = new HashSet<AnObject>(App.getData().getTopLevelObjects(t));
							else
								systems = g.getDescendants(boxType, true, true);
							applyMetricSupport(systems, type);
							systemSelector.setItems(systems);
							Events.postEvent(ON_GROUP_FILTER_CHANGE, ObjectSelector.this, null);
						}
					});
					groupSelector.addForward("onChange", this, ObjectSelector.ON_GROUP_FILTER_CHANGE);
				}
			}
			// set visibility at initialization
			setVisible(false);
			systemVB.setVisible(isSelectorVisible);
		}

		/**
		 * Changes the given collection in place. For a type with a module below depth 1, only
		 * objects reported as supporting it are kept, and the collection is emptied when no
		 * supporting set comes back.
		 */
		private void applyMetricSupport(Collection<? extends AnObjectInterface> availableSystems, ObjectType type) {
			if (type != null && type.getModule() != null && type.getDepth() > 1) {
				// A metric is being selected. Restrict the list to systems that support the metric
				Object supportedSystems = App.getData().getSupportingObjects(type);
				if (supportedSystems != null) {
					availableSystems.retainAll((Collection) supportedSystems);
				} else
					availableSystems.clear();
			}
		}

		public SearchFilter getSystemFilter() {
			return systemSelector == null ? null : systemSelector.getFilter();
		}

		public SearchFilter getGroupFilter() {
			return groupSelector == null ? null : groupSelector.getFilter();
		}

		public AnGroup getGroupValue() {
			return groupSelector == null ? null : (AnGroup) groupSelector.getValue();
		}

		/**
		 * Replaces the shared candidate collection with every target-type object under each
		 * selected system. For example, two selected hosts with three and four matching objects
		 * give seven candidates to the lists below.
		 */
		@Override
		protected void getAllObjectsForSelector() {
			super.getAllObjectsForSelector();
			// get all objects for the selected system
			Collection<AnObject> sysObjs = new HashSet<AnObject>();
			for (AnObjectInterface sys : selectedObjects) {
				sysObjs.addAll(App.getData().getAllObjects((AnObject) sys, type));
			}
			all = sysObjs;
		}

		/**
		 * Showing the box restores the system choice from the deepest selection: the first
		 * selected object itself at the target level, or its system otherwise. It then shows the
		 * next box when a system is chosen or a match found anything.
		 */
		public boolean setVisible(boolean visible) {
			if (visible) {
				// pre populate the list
				Collection<AnObjectInterface> availableAnObjects = new HashSet<AnObjectInterface>();
				availableAnObjects.addAll(App.getData().getTopLevelObjects(boxType));

				// The selector is only used when no match is defined
				if (isSelectorVisible) {

					SelectorFunction options = selectorFunctions.get(boxType.getName());
					if (options != null && options.getType() == SelectorType.FILTER) {
						SearchFilter f = new SearchFilter(options.getValue(), false, false, Integer.MAX_VALUE);
						availableAnObjects = f.filterItems(availableAnObjects);
					}

					Collection<?> listObjects = availableAnObjects;
					List<Object> sorted = new ArrayList(listObjects);
					sortCollection(sorted);
					Collection<AnObject> selObjs = new HashSet<AnObject>();
					Collection<AnObjectInterface> selObjects = getSelectedObjects();
					if (selObjects.size() > 0) {
						AnObject firstSelected = (AnObject) selObjects.iterator().next();
						// With a HashSet the first element is not fixed, so with several
						// selections under different systems any one of those systems may be
						// restored.
						if (type == boxType) {
							systemSelector.setValue(firstSelected);
							selectedObjects.add(firstSelected);
						} else {
							systemSelector.setValue(firstSelected.getSystem());
							selectedObjects.add(firstSelected.getSystem());
						}
					}

					// The unavailable label reflects the count before any preselection; the system
					// picker holds its own item list.
					if (listObjects.size() == 0) {
						unavailableLabel.setVisible(true);
					} else {
						unavailableLabel.setVisible(false);
					}
				}

				else {
					// The match expression filters every top-level object into the selection, and
					// a non-empty result is propagated through selectObjects.
					if (!isSelectorVisible) {
						SearchFilter sf = new SearchFilter(selFunc.getValue(), false, false, Integer.MAX_VALUE);
						selectedObjects = sf.filterItems(availableAnObjects);
						int amount = selectedObjects.size();
						unavailableLabel
								.setValue(selFunc.getValue() + " ( Matched " + StringUtils.getNumberedAmount(getBoxType().getName(), amount) + " )");
					}
					systemVB.setVisible(false);
					if (!selectedObjects.isEmpty()) {
						selectObjects(selectedObjects);
					}
				}

				if (next != null) {
					if (isSelectorVisible && systemSelector.getValue() != null) {
						getAllObjectsForSelector();
						next.setVisible(true);
					} else if (!isSelectorVisible && selectedObjects.size() > 0) {
						next.setVisible(true);
					} else {
						next.setVisible(false);
					}

				}
			} else {
				selectedObjects.clear();
				// isVisible still gives the state before this call, so the boxes below are hidden
				// here only when this box was already hidden.
				if (!isVisible() && next != null)
					next.setVisible(false);
			}

			if (getBoxType() == type) {
				if (isVisible() && !visible) {
					try {
						// A value has been selected
						Events.postEvent("onChange", ObjectSelector.this, null);
					} catch (Exception e) {
						// This can happen if the parent is unattached (the user is cycling through various selectors)
					}
				}
			}
			return super.setVisible(visible);
		}
	}

	/**
	 * Returns true if any level from the target type up to the root lacks a selector function with
	 * a "match" property. It returns false only when every level is matched automatically.
	 */
	public boolean isSelectorRequired() {
		ObjectType t = type;
		while (!t.isRoot()) {
			SelectorFunction sf = selectorFunctions.get(t.getName());
			if (sf == null || sf.getPropertyValue("match") == null) {
				return true;
			}
			t = t.getParent();
		}
		return false;
	}

	private void hideSelectors() {
		selectorVB.setVisible(false);
	}

	private void showSelectors() {
		selectorVB.setVisible(true);

	}

	/**
	 * These accessors read the first box and return null when it is a list box rather than a
	 * top-level picker box. They rely on init having built the boxes.
	 */
	public SearchFilter getGroupFilter() {
		SearchFilter ret = null;
		if (selectors.get(0) instanceof TopLevelSelectorBox)
			ret = ((TopLevelSelectorBox) selectors.get(0)).getGroupFilter();
		return ret;
	}

	public SearchFilter getSystemFilter() {
		SearchFilter ret = null;
		if (selectors.get(0) instanceof TopLevelSelectorBox)
			ret = ((TopLevelSelectorBox) selectors.get(0)).getSystemFilter();
		return ret;
	}

	public AnGroup getGroupValue() {
		AnGroup ret = null;
		if (selectors.get(0) instanceof TopLevelSelectorBox)
			ret = ((TopLevelSelectorBox) selectors.get(0)).getGroupValue();
		return ret;
	}

	/**
	 * Grouped entries sort before single objects. Single objects sort by case-insensitive name,
	 * and two grouped entries compare by the exact name of their first member.
	 */
	private void sortCollection(List<Object> list) {
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				if (o1 instanceof AnObject && o2 instanceof AnObject)
					return ((AnObject) o1).getName().toLowerCase().compareTo(((AnObject) o2).getName().toLowerCase());
				else if (o1 instanceof Collection && o2 instanceof AnObject)
					return -1;
				else if (o1 instanceof AnObject && o2 instanceof Collection)
					return 1;
				else {
					// Let's compare strings
					String n1 = ((AnObject) ((Collection) o1).iterator().next()).getName();
					String n2 = ((AnObject) ((Collection) o2).iterator().next()).getName();
					return n1.compareTo(n2);
				}
			}

		});
	}
}
