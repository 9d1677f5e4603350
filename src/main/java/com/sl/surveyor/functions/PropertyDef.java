package com.sl.surveyor.functions;

import com.google.common.base.Strings;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is the base class for all function properties. It is also used to describe all function properties in the app.
 */
public class PropertyDef implements Comparable<PropertyDef> {
  private static final Logger logger = Logger.getLogger(PropertyDef.class);
  public static final String OLD_VALUE = "old-value";
  public static final String EMPTY = "empty";
  public static final String ID = "id";

  /**
   * Type codes: they key the types map and the getTypeDefault cases. The values have gaps, so a
   * code cannot be used as a list index.
   */
  public static final int STRING = 0;
  public static final int INTEGER = 1;
  public static final int DOUBLE = 2;
  public static final int RANGE = 3;
  public static final int TIME_INTERVAL = 4;
  public static final int METRIC = 6;
  public static final int SYSTEM = 7;
  public static final int BOOLEAN = 8;
  public static final int PLAIN_TEXT = 9;
  public static final int TEXT = 10;
  public static final int HTML = 11;
  public static final int GROUP = 12;
  public static final int SELECT = 13;
  public static final int MULTISELECT = 14;
  public static final int INSTANCE_METRIC = 15;
  public static final int MULTIOBJECT = 16;
  public static final int SUMMARY = 17;
  public static final int DATETIME = 18;
  public static final int PASSWORD = 20;
  public static final int CLASS = 21;
  public static final int OBJECT_TYPE = 22;
  public static final int TOP_LEVEL_TYPE = 23;
  public static final int OBJECTS = 24;
  public static final int OBJECT_METRIC = 26;
  public static final int LIBRARY_SCRIPT = 28;
  public static final int LIBRARY_TEMPLATE = 30;
  public static final int SPREADSHEET = 32;
  public static final int TIMEZONE = 34;
  public static final int SQL = 36;
  public static final int DATASOURCES = 40;
  public static final int ANOBJECT = 45;
  public static final int RADIO_OPTIONS = 50;
  public static final int DEFAULT_SORT_ORDER = 10000;

  /**
   * Properties are ordered by id alone, and sortOrder plays no part here. A null id sorts as an
   * empty string.
   */
  public int compareTo(final PropertyDef o) {
    return Strings.nullToEmpty(getId()).compareTo(Strings.nullToEmpty(o.getId()));
  }

  static Map<String, PropEnum> enums = new HashMap<String, PropEnum>();
  
  private static Map<Integer, String> types = new HashMap<Integer, String>();
  private ObjectType objectType; // The type of an object wrapped as a metric object type or variable object type

  /**
   * return a map of the types with the enum key as an int and the string as the value.
   *
   * @return map of types.
   */
  public static Map<Integer, String> getAllTypes() {
    return Collections.unmodifiableMap(PropertyDef.types);
  }

  /**
   * This allows for us to get our ObjectType for this property
   *
   * @return object type.
   */
  public ObjectType getObjectType() {
    return objectType;
  }

  /**
   * Determine if this property is typed or not
   *
   * @return true if this type uses a typed param.
   */
  public boolean isTyped() {
    return type == PropertyDef.METRIC || type == PropertyDef.INSTANCE_METRIC ||
           type == PropertyDef.ANOBJECT || type == PropertyDef.OBJECT_METRIC ||
           type == PropertyDef.GROUP;
  }

  /**
   * Set the object type so that for instances such as metrics we know what type our
   * metric property relates to.
   *
   * @param t the type to associate with this property.
   */
  public void setObjectType(final ObjectType t) {
    objectType = t;
  }

  /**
   * Return the a type given its name. Name checks are case insensitive but would
   * be more efficient to use getString(type)
   *
   * @param s The name of the type.
   * @return the type enum if found otherwise -1.
   */
  public static int getType(String s) {
    // s must not be null. The name is trimmed and lower-cased before a linear search, so "
    // Multi-Select " finds MULTISELECT and unknown names give -1.
    s = s.trim().toLowerCase();

    for (final Map.Entry<Integer, String> entry : PropertyDef.types.entrySet()) {
      if (entry.getValue().equals(s)) {
        return entry.getKey();
      }
    }
    return -1;
  }

  /**
   * return the type string for the give integer type.
   *
   * @param type The integer type to get the string representation of.
   * @return The string value of the type.
   */
  public static String getString(final int type) {
    // Null for a code with no registered name, such as SYSTEM or HTML.
    return PropertyDef.types.get(type);
  }

  private Object promptDefault = null;
  Object defaultValue = null;
  Set<?> options = null;
  boolean shared = true;
  boolean variable = false;
  private Object value;
  private Pattern constraints;

  Function function;
  
  /**
   * Fixed at construction. The first entry is the initial mode, and the list order is the cycle
   * moveToNextMode follows.
   */
  final List<PropertyMode> validModes;
  List<String> dependents = new ArrayList<String>(0);
  int sortOrder = PropertyDef.DEFAULT_SORT_ORDER;

  PropertyMode mode;
  
  boolean required;
  boolean promptable;
  
  String name;
  int type;

  private PropEnum propEnum;
  /**
   * Holds OLD_VALUE, "old-enum" and "shared-with". Every access locks on the map itself.
   */
  Map<String, Object> props = new HashMap<String, Object>();

  // Names of the property types, as used by getType(String) and getString(int)
  static {
    // SYSTEM and HTML get no entry, so getType(String) never returns them.
    types.put(STRING, "string");
    types.put(INTEGER, "integer");
    types.put(DOUBLE, "double");
    types.put(BOOLEAN, "boolean");
    types.put(METRIC, "metric");
    types.put(INSTANCE_METRIC, "instance-metric");
    types.put(GROUP, "group");
    types.put(RANGE, "range");
    types.put(TIME_INTERVAL, "time-interval");
    types.put(PLAIN_TEXT, "plain-text");
    types.put(TEXT, "text");
    types.put(SELECT, "select");
    types.put(MULTISELECT, "multi-select");
    types.put(MULTIOBJECT, "multi-object");
    types.put(SUMMARY, "summary");
    types.put(DATETIME, "date-time");
    types.put(PASSWORD, "password");
    types.put(CLASS, "class");
    types.put(OBJECT_TYPE, "object-type");
    types.put(OBJECTS, "objects");
    types.put(OBJECT_METRIC, "object-metric");
    types.put(LIBRARY_SCRIPT, "library-script");
    types.put(LIBRARY_TEMPLATE, "library-template");
    types.put(SPREADSHEET, "spreadsheet");
    types.put(TIMEZONE, "timezone");
    types.put(SQL, "sql");
    types.put(DATASOURCES, "datasources");
    types.put(TOP_LEVEL_TYPE, "top-level-type");
    types.put(ANOBJECT, "object");
    types.put(RADIO_OPTIONS, "radio");
  }

  /**
   * Main constructor for creating a property definition.
   *
   * @param name         The name of the property.
   * @param type         The type of the property (see constants above).
   * @param promptable   If true, the value can be can be mode PROMPT, otherwise just PRESET.
   * @param required     If true then value must be PROMPT or PRESET, if false, can be mode UNSET.
   * @param defaultValue The default value if value or prompt is mode UNSET.
   * @param sortOrder    The values sort order, used when getting a list of properties and sorting them.
   *                     Value 1-10,000, with defaults always set to 10,000.
   */
  public PropertyDef(final String name, int type, final boolean promptable, final boolean required,
    final Object defaultValue, final int sortOrder) {
    this.name = name;
    this.promptable = promptable;

    // object internally is same as system 
    if (type == PropertyDef.SYSTEM) {
      // From here on the property behaves as ANOBJECT, and getType reports SYSTEM only if setType
      // sets it later.
      type = PropertyDef.ANOBJECT;
      objectType = (ObjectType) PropertyUtils.toObject("System", PropertyDef.TOP_LEVEL_TYPE, "/system", true);
    }
    this.type = type;
    this.required = required;

    // The default must be stored before the initial setMode, because entering PRESET calls
    // initialize(), which reads it. setDefaultValue calls the overridable getValueType, so a
    // subclass override runs before that subclass's own fields are set.
    setDefaultValue(defaultValue);
    setSortOrder(sortOrder);

    // If optional and promptable, the list is [UNSET, PRESET, PROMPT, PICK_LIST] and a new
    // property starts UNSET. If required and not promptable, it is [PRESET] only and the property
    // starts PRESET with its default.
    validModes = Collections.<PropertyMode>unmodifiableList(computeValidModes(promptable, required, this.type));
    // mode is still null here, so setMode always applies the first mode's side effects.
    setMode(validModes.get(0));
  }

  /**
   * Constructor for default sort order.
   *
   * @param name         The name of the property.
   * @param type         The type of the property.
   * @param promptable   Tells whether this is promptable.
   * @param required     Tells whether this is required.
   * @param defaultValue The default value for this type.
   */
  public PropertyDef(final String name, final int type, final boolean promptable, final boolean required,
    final Object defaultValue) {
    this(name, type, promptable, required, defaultValue, PropertyDef.DEFAULT_SORT_ORDER);
  }

  /**
   * Constructor for default sot order and default value.
   *
   * @param name       The name of the param
   * @param type       The type of the param
   * @param promptable Tell whether this is promptable
   * @param required   Tells whether this param is required.
   */
  public PropertyDef(final String name, final int type, final boolean promptable, final boolean required) {
    this(name, type, promptable, required, null, PropertyDef.DEFAULT_SORT_ORDER);
  }


  /**
   * Constructor for an optional, promptable param
   *
   * @param name         the name of the param
   * @param type         The type of the param.
   * @param defaultValue The default value of the param.
   */
  public PropertyDef(final String name, final int type, final Object defaultValue) {
    this(name, type, true, false, defaultValue, PropertyDef.DEFAULT_SORT_ORDER);
  }

  /**
   * Constructor for an optional, promptable param without a default value
   *
   * @param name The name of the param
   * @param type The type of the param.
   */
  public PropertyDef(final String name, final int type) {
    this(name, type, true, false, null, PropertyDef.DEFAULT_SORT_ORDER);
  }

  /**
   * Constructor for a param associated with a function
   *
   * @param name The name of the param
   * @param type The type of the param.
   * @param f    The function to associate with this propety def.
   */
  public PropertyDef(final String name, final int type, final Function f) {
    this(name, type, true, false, null, PropertyDef.DEFAULT_SORT_ORDER);
    this.function = f;
  }

  /**
   * The main constructor runs first, so the valid modes and starting mode are rebuilt from p's
   * settings. p's state is then copied over them.
   */
  protected PropertyDef(final PropertyDef p) {
    this(p.getName(), p.getType(), p.isPromptable(), p.isRequired(), p.getDefaultValue(), p.getSortOrder());

    // Assigned directly so setMode's side effects do not run again; value, promptDefault and
    // propEnum are copied as they stand.
    mode = p.mode;
    promptDefault = p.promptDefault;
    shared = p.shared;
    variable = p.variable;
    value = p.value;

    // A collection value gets its own set, so changing one copy's value does not reach the other.
    // The copy is a HashSet whatever p held.
    if (value instanceof Collection) {
      value = new HashSet((Collection) value);
    }

    if (p.propEnum != null) {
      propEnum = new PropEnum(p.propEnum);
    }

    if (p.getOptions() != null) {
      options = new TreeSet(p.getOptions());
    }

    // Locked like every other access to p's attributes. The copy keeps OLD_VALUE and "old-enum",
    // so mode restores work on it too.
    synchronized (p.props) {
      props = new HashMap<String, Object>(p.props);
    }

    dependents = new ArrayList<String>(p.dependents);

    constraints = p.constraints;
  }
  
  /**
   * Builds the modes in cycle order: UNSET when optional, else USER when promptable, then PRESET,
   * then PROMPT and PICK_LIST when promptable. SUMMARY, OBJECT_TYPE and TOP_LEVEL_TYPE never get
   * PICK_LIST. An override must return a non-empty list, since its first entry becomes the initial
   * mode.
   */
  protected List<PropertyMode> computeValidModes(final boolean promptable, final boolean required, final int type) {
    List<PropertyMode> validModes = new ArrayList<PropertyMode>(PropertyMode.values().length);

    if(!required) {
      validModes.add(PropertyMode.UNSET);
    }
    else if (promptable) {
      validModes.add(PropertyMode.USER);
    }
    validModes.add(PropertyMode.PRESET);
    if(promptable) {
      validModes.add(PropertyMode.PROMPT);
      if (type != PropertyDef.SUMMARY &&
          type != PropertyDef.OBJECT_TYPE &&
          type != PropertyDef.TOP_LEVEL_TYPE) {
        validModes.add(PropertyMode.PICK_LIST);
      }
    }
    
    return validModes;
  }

  /**
   * Copy this property def
   *
   * @return New property.
   */
  public PropertyDef copy() {
    return new PropertyDef(this);
  }

  /**
   * Initializes the value if none is held: the default value given to the constructor is used
   * if present, otherwise the default for the property's type.
   */
  public void initialize() {
    // Only fills an empty value; a value already held is kept.
    if (value == null) {
      value = (getDefaultValue() != null ? getDefaultValue() : getTypeDefault());
    }
  }

  /**
   * The default type value based on the properties type.  If an unknown param type then "".
   */
  public Object getTypeDefault() {
    Object value = null;
    // The default label sits mid-switch but only catches unlisted codes; INTEGER and the cases
    // after it still take their own branches.
    switch (getType()) {
      case ANOBJECT:
      case SYSTEM:
        value = new AnObject("$iterator");
        break;
      case INSTANCE_METRIC:
      case OBJECT_METRIC:
        value = new UnavailableMetric("Unspecified");
        break;
      case LIBRARY_SCRIPT:
      case LIBRARY_TEMPLATE:
        value = new UnavailableLibrary("Unspecified");
        break;
      case OBJECT_TYPE:
      case TOP_LEVEL_TYPE:
        value = DataUtils.getDefaultObjectType();
        break;
      case OBJECTS:
        HashSet<AnObject> hs = new HashSet<AnObject>();
        hs.add(AnObject.ITERATOR);
        value = hs;
        break;
      case GROUP:
        value = new AnGroupImpl(-1, "$iterator");
        break;
      case DATASOURCES:
      case SPREADSHEET:
      case TIMEZONE:
        value = "";
        break;
      case STRING:
      case PLAIN_TEXT:
      case TEXT:
      case HTML:
      case SQL:
      case RANGE:
      case MULTISELECT:
      case CLASS:
      case PASSWORD:
      default:
        value = "";
        break;
      case INTEGER:
        value = 1;
        break;
      case DOUBLE:
        value = 1.0;
        break;
      case BOOLEAN:
        value = Boolean.FALSE;
        break;
      case SUMMARY:
        value = "off";
        break;
      case DATETIME:
        // The current time, taken anew on each call.
        value = new Date();
        break;
      case TIME_INTERVAL:
        value = new IntervalDefinition("interval_iterator", "$iterator", new Date(), new Date(), true);
        break;
      case METRIC:
        ObjectType ot = getObjectType();
        if (ot != null) {
          // Re-resolved by path against the app's data, so the search below uses the object type
          // held there. A null result skips the search.
          ot = App.getData().getObjectTypes().getByPath(ot.getPath());
        }
        // Preference order: the three fixed paths, then the first child with a data type. The
        // labelled break leaves the whole if-block once a child is chosen.
        findMetric:
        if (ot != null && ot != ObjectType.UNKNOWN) {
          Metric m = App.getData().getMetrics(ot);

          if (m == null) {
            if (logger.isTraceEnabled()) {
              logger.trace("Could not get metrics for: " + ot);
            }
          } else {
            value = m.getByPath("/Performance Monitor/CPU_Summary/Busy");

            if (value == null) {
              value = m.getByPath("/Utilization");
            }

            if (value == null) {
              value = m.getByPath("/Config/Properties");
            }

            if (value == null && m.size() > 0) {
              // Use the first child that actually has a data type.
              for (Metric child : m) {
                if (child.getDataType() != null) {
                  value = child;
                  break findMetric;
                }
              }
            }
          }
        }

        if (value == null) {
          // Last resort when no usable metric was found.
          value = new UnavailableMetric("Unspecified");
        }

        break;
      case SELECT:
      case RADIO_OPTIONS:
        // Takes the first option in the set's iteration order, which is sorted when options came
        // from setOptions(String[]). With no options set the default stays null.
        if (getOptions() != null && !getOptions().isEmpty()) {
          value = getOptions().iterator().next();
        }
        break;
    }

    return value;
  }

  /**
   * This method only applies to properties of a Factory.  It attempts to get a label name from the input labels of the Factory (if present)
   * otherwise it simply returns the param name.  If this is not a factory piece, then this returns the normal param name, which may not
   * be the displayName for this object, i.e. calls overridding name should override displayName.
   *
   * @return The display name for this property.
   */
  public String getDisplayName() {
    if (function != null) {
      final PropertyDef inputLabelPD = function.getProperty("input-labels");
      // If the labels property holds a label for this name, it is used.
      if (inputLabelPD.isPreset()) {
        final Map<String, String> map = StringUtils.parseToCleanMap(inputLabelPD.getPropertyValue().toString(), false);
        if (map.containsKey(name)) {
          return map.get(name);
        }
        // The summary properties label comes from the "point-size" inputlabel.
        if (name.equalsIgnoreCase("summary-type") && map.containsKey("point-size")) {
          return map.get("point-size");
        }
        // Otherwise fall back to the display name of the shared property, if any.
        if (getSharedWith() != null) {
          return getSharedWith().getDisplayName();
        }
      } else {
        // Without preset input labels, the shared property supplies the display name.
        final PropertyDef sharedPD = getSharedWith();
        if (sharedPD != null) {
          return sharedPD.getDisplayName();
        }
      }
    }

    if (getId().startsWith("group@object")) {
      return "Group Filter";
    }
    if (type == PropertyDef.SYSTEM) {
      return "System";
    }
    if (type == PropertyDef.ANOBJECT) {
      if (objectType != null) 
        return org.apache.commons.lang.StringUtils.capitalize(objectType.getName());
      else
        return "System";
    }
    if (getId().equalsIgnoreCase("summary-type")) {
      return "Point Size";
    }
    // If all else fails, we capitalize the name.
    return org.apache.commons.lang.StringUtils.capitalize(getId());
  }

  /**
   * The shared param is the parameter this one is shared with.
   *
   * @return The parameter shared with this one or null if there isnt one.
   */
  public PropertyDef getSharedWith() {
    return (PropertyDef) getAttribute("shared-with");
  }

  /**
   * Move to the given mode.
   *
   * @param mode  The mode to move to.
   * @param value The new value.
   * @return The mode moved to.
   */
  public PropertyMode moveToMode(final PropertyMode mode, final Object value) {
    // Move first, then store. setMode clears value, promptDefault and propEnum as it passes
    // through modes, so a value stored before the move would be lost. For UNSET and USER the given
    // value is ignored.
    moveToMode(mode);

    switch (mode) {
      case PRESET:
        this.value = value;
        break;
      case PROMPT:
        promptDefault = value;
        break;
      case PICK_LIST:
        propEnum = (PropEnum) value;
        break;
    }
    
    // Notify the function of the changed property
    if (function != null) {
      function.propertyChanged(this);
    }

    return mode;
  }

  /**
   * Move to the given mode, does not change value.
   *
   * @param mode The mode to change to.
   * @return The mode that we changed to.
   */
  public PropertyMode moveToMode(final PropertyMode mode) {
    // Checked up front, since otherwise the loop below would never reach the mode.
    if(!validModes.contains(mode)) {
      throw new IllegalArgumentException("Mode "+mode+" not valid.  Valid modes: "+validModes);
    }
    
    // Each step applies setMode's side effects for every mode passed. With [UNSET, PRESET, PROMPT,
    // PICK_LIST], going from PRESET to UNSET moves the value to promptDefault, then to OLD_VALUE,
    // and keeps PICK_LIST's enum as "old-enum".
    if (getMode() != mode) {
      // Do this so we keep moving until we get to the mode.
      while (moveToNextMode() != mode) {}
    }

    return mode;
  }

  /**
   * Moves to the next valid mode. The valid modes are cycled through in order
   * (UNSET or USER, PRESET, PROMPT, PICK_LIST, as far as valid), wrapping around
   * from the last to the first.
   *
   * @return the new mode.
   */
  public PropertyMode moveToNextMode() {
    final PropertyMode nextMode = getNextValidMode();

    setMode(nextMode);

    return nextMode;
  }

  /**
   * Move to a mode where no value is required, i.e. unset or user, if one of them is valid; otherwise the
   * mode is left unchanged and null is returned.  Any "old value" held is removed when the mode is moved or
   * when clearOldValue is true.
   *
   * @param clearOldValue If true, the "old value" is removed in any case.
   * @return the mode moved to, or null.
   */
  public PropertyMode moveToNoValueMode(final boolean clearOldValue) {
    PropertyMode newMode = null;
    // UNSET and USER never occur together in validModes, so at most one branch applies. With
    // neither (required and not promptable), the mode is unchanged and null is returned. Dropping
    // OLD_VALUE makes a later PRESET start from initialize() instead of the old value.
    if (validModes.contains(PropertyMode.UNSET)) {
      newMode = moveToMode(PropertyMode.UNSET);
      removeAttribute(PropertyDef.OLD_VALUE);
    } else if (validModes.contains(PropertyMode.USER)) {
      newMode = moveToMode(PropertyMode.USER);
      removeAttribute(PropertyDef.OLD_VALUE);
    }
    if(clearOldValue) {
      removeAttribute(PropertyDef.OLD_VALUE);
    }
    return newMode;
  }
  
  public PropertyMode moveToNoValueMode() {
    return moveToNoValueMode(false);
  }

  /**
   * Applies the entry side effects of the given mode. Modes are reached only in validModes order,
   * which the UNSET and USER branch relies on.
   */
  private void setMode(final PropertyMode mode) {
    if(!validModes.contains(mode)) {
      throw new IllegalArgumentException("Mode "+mode+" not valid.  Valid modes: "+validModes);
    }
    if (this.mode == mode) { // No change in mode
      return;
    }
    this.mode = mode;
    switch (mode) {
      case PRESET:
        // OLD_VALUE is saved on entering PICK_LIST, UNSET or USER.
        Object oldValue = getAttribute(PropertyDef.OLD_VALUE);
        if (oldValue != null) {
          // Its possible that the older value isnt in the new options anymore so we verify before moving
          if(getOptions() != null && !getOptions().contains(oldValue)) {
            oldValue = (!options.isEmpty() ? getOptions().iterator().next() : null);
          }
          value = oldValue; // This may be null if the options are empty. 
        }
        else {
          initialize(); // This will reset the default value (won't overlay a value if one exists)
        }
        promptDefault = null;
        propEnum = null;
        break;
      case PROMPT:
        // The preset value becomes the prompt's default.
        promptDefault = value;
        value = null;
        propEnum = null;
        break;
      case PICK_LIST:
        // The prompt default is kept as OLD_VALUE so a later PRESET restores it.
        setAttribute(PropertyDef.OLD_VALUE, promptDefault);
        PropEnum oldEnum = (PropEnum) getAttribute("old-enum");
        if (oldEnum == null) {
          oldEnum = PropEnum.createNonEmptyPropEnum(getType());
        }
        propEnum = oldEnum;
        value = null;
        promptDefault = null;
        break;
      case UNSET:
      case USER:
        // Keep the value of the mode we came from so it can be restored later.
        final PropertyMode previousValidMode = getPreviousValidMode();
        if (previousValidMode == PropertyMode.PRESET) {
          setAttribute(PropertyDef.OLD_VALUE, value);
        } else if (previousValidMode == PropertyMode.PROMPT) {
          setAttribute(PropertyDef.OLD_VALUE, promptDefault);
        } else if (previousValidMode == PropertyMode.PICK_LIST) {
          setAttribute("old-enum", propEnum);
        }
        value = null;
        propEnum = null;
        promptDefault = null;
        break;
      default:
        throw new IllegalArgumentException("Invalid Mode: " + mode);
    }
  }

  /**
   * Return the current moded of the property (Set,
   * Prompt, PickList or unknown).
   *
   * @return The returned mode of this property.
   */
  public PropertyMode getMode() {
    return mode;
  }

  /**
   * Set the sort order of this property. Values outside 1 to 10,000 are
   * replaced by the default of 10,000.
   *
   * @param s The new sort order
   */
  public void setSortOrder(int s) {
    // 0 or 10001 become 10000, while 1 and 10000 are kept.
    if (s <= 0 || s > 10000) {
      s = PropertyDef.DEFAULT_SORT_ORDER;
    }
    sortOrder = s;
  }

  /**
   * Get this properties sort order which can range between 1 and 10,000.
   *
   * @return The sort order for this property
   */
  public int getSortOrder() {
    return sortOrder;
  }

  /**
   * Get the valid modes of this property in order
   *
   * @return a collection of valid modes.
   */
  public Collection<PropertyMode> getValidModes() {
    return validModes;
  }
  
  public PropertyMode getNextValidMode() {
    // With mode still null, indexOf gives -1, so the first mode is next.
    final int nextIndex = validModes.indexOf(mode) + 1;

    return validModes.get((nextIndex < validModes.size() ? nextIndex : 0));
  }

  public PropertyMode getPreviousValidMode() {
    final int previousIndex = validModes.indexOf(mode) - 1;

    // Wraps from the first mode to the last.
    return validModes.get((previousIndex < 0 ? validModes.size() - 1 : previousIndex));
  }

  public boolean isPromptable() {
    return promptable;
  }

  public int getType() {
    return type;
  }

  public void setType(final int type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(final String newName) {
    name = newName;
  }

  /**
   * @return the shared
   */
  public boolean isShared() {
    return shared;
  }

  /**
   * @param shared the shared to set
   */
  public void setShared(final boolean shared) {
    this.shared = shared;
  }

  /**
   * @return the variable
   */
  public boolean isVariable() {
    return variable;
  }

  /**
   * @param v the variable to set
   */
  public void setVariable(final boolean v) {
    variable = v;
  }

  /**
   * Return the current property value based on the mode:
   * o: Preset - the value for this param
   * o: Prompt - the promptDefault for this param
   * o: PickList - the PropEnum for this param.
   *
   * @return The property value.
   */
  public Object getPropertyValue() {
    if (getType() == PropertyDef.SUMMARY) { // A summary property returns its PropEnum whatever the mode.
      if (propEnum != null) {
        return propEnum;
      }
    }

    // UNSET and USER hold nothing, so they give null.
    switch (mode) {
      case PRESET:
        return value;
      case PROMPT:
        return promptDefault;
      case PICK_LIST:
        return propEnum;
      default:
        return null;
    }
  }

  /**
   * Set the current property value based on the mode:
   * o: Preset -  Sets the value for this param
   * o: Prompt -  Sets the promptDefault for this param
   * o: PickList - Sets the PropEnum for this param.
   *
   * @param value The new property value.
   */
  public void setPropertyValue(final Object value) {
    // Runs before the SUMMARY shortcut, so an enum for a summary is checked too.
    checkValueType(value);

    // A summary's enum is stored whatever the mode, and the function is not notified.
    if (getType() == PropertyDef.SUMMARY) {
      if (value instanceof PropEnum) {
        propEnum = (PropEnum) value;
        return;
      }
    }
    switch (mode) {
      case PRESET:
        this.value = value;
        break;
      case PROMPT:
        promptDefault = value;
        break;
      case PICK_LIST:
        propEnum = (PropEnum) value;
        break;
      default:
        // UNSET and USER take no value.
        throw new IllegalArgumentException("PropertyDef in mode " + mode + " cannot accept value: " + value);
    }
    
    // Notify the function of the changed property
    if (function != null) {
      function.propertyChanged(this);
    }

  }

  /**
   * Check if the value is allowed to be set on this property. Throws an InvalidPropertyException
   * if the value, or any value held by a PropEnum, is not of the allowed type.
   *
   * @param value The value to set or change to.
   */
  private void checkValueType(final Object value) {

    final Class<?> valueType = getValueType();
    final boolean enumAllowed = isEnumAllowed();
    final String className = valueType.getSimpleName();
    // With the base getValueType of Object, every non-null value passes here, PropEnums included.
    // The PropEnum branch only matters for subclasses with a narrower type. null is never an
    // instance, so it is always rejected.
    if (valueType.isInstance(value)) {
      confirmValue(value);
    } else if (enumAllowed && value instanceof PropEnum) {
      final PropEnum propEnum = ((PropEnum) value);
      // The enum's own type code must equal this property's.
      if (propEnum.getType() != getType()) {
        throw new InvalidPropertyException(getName(), value.toString(), "Only PropEnums of type " + PropertyDef.getString(getType()) + " are allowed: " + value, null);
      }
      for (final Object obj : propEnum.getValues().values()) {
        if (!valueType.isInstance(obj)) {
          throw new InvalidPropertyException(getName(), value.toString(), "Only PropEnums with all " + className + " values allowed: value=" + value + ", obj=" + obj, null);
        }
        this.confirmValue(obj);
      }
    } else {
      final String enumMessage = (!enumAllowed ? "" : " or PropEnums holding " + className + " objs");
      final String message = "Only objects of type " + className + enumMessage + " are allowed: " + value;
      throw new InvalidPropertyException(getName(), (value != null ? value.toString() : null), message, null);
    }
  }

  protected Class<?> getValueType() {
    return Object.class;
  }

  protected boolean isEnumAllowed() {
    return true;
  }

  /**
   * This returns the name that must be unique in the function, though it may not
   * in the context of subclass implemntations.
   *
   * @return The name or id of this property.
   */
  public String getId() {
    // Shared properties are identified by name alone. Others carry the function id, so name
    // "color" in a function with id "f1" gives "color@f1"; an unshared property therefore needs a
    // function.
    if (shared) {
      return name;
    } else {
      if(name == null) {
        logger.info("name is null");
      }
      if(getFunction() == null) {
        logger.info("function is null");
      }
      return name + "@" + getFunction().getId();
    }
  }

  public Function getFunction() {
    return function;
  }

  public void setFunction(final Function function) {
    this.function = function;
  }

  /**
   * get the attribute from the prop map
   *
   * @param attr The attributes name
   * @return the object this attribute maps to.
   */
  public Object getAttribute(final String attr) {
    synchronized (props) {
      return props.get(attr);
    }
  }

  /**
   * Set the attribute into the prop map.
   *
   * @param attr  The attribute name
   * @param value The value to map to this attribute name.
   */
  public void setAttribute(final String attr, final Object value) {
    synchronized (props) {
      props.put(attr, value);
    }
  }

  /**
   * Remove this attribute from the prop map.
   * This is also syncronized.
   *
   * @param attr The attribute to remove. This function does not complain if the attrute does not exist.
   */
  public void removeAttribute(final String attr) {
    synchronized (props) {
      props.remove(attr);
    }
  }

  @Override
  public String toString() {
    // The shared-with property is shown by hash code only. Printing its toString could recurse
    // without end when two properties share with each other.
    return "{name=" + name //
        + ", mode=" + mode //
        + ", required=" + required //
        + ", promptable=" + promptable //
        + ", shared=" + shared //
        + ", variable=" + variable //
        + ", type=" + getString(type) //
        + ", default=" + defaultValue //
        + ", prompt = " + promptDefault //
        + ", enum = " + propEnum //
        + ", value=" + value //
        + (getOptions() == null ? "" : ", options=" + getOptions()) //
        + (getAttribute(PropertyDef.SHARED_WITH) == null ?
            "" : ", shared-with=" + ((PropertyDef) getAttribute(PropertyDef.SHARED_WITH)).hashCode()) //
        + (function != null ? ", id=" + getId() : "") //
        + "}";
  }

  /**
   * Key of the attribute read by getSharedWith and written by setSharedWith.
   */
  private static final String SHARED_WITH = "shared-with";

  public boolean isRequired() {
    return required;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(final Object value) {
    // null is allowed and means no default; anything else must be an instance of getValueType().
    if (value != null && !(getValueType().isInstance(value))) {
      throw new InvalidPropertyException(getName(), value.toString(),
        "Only Objects of type " + getValueType() + " are allowed: " + value, null);
    }
    defaultValue = value;
  }

  public Set<?> getOptions() {
    return options;
  }

  /**
   * Sets the options from the given strings, held sorted.
   * Sub-classes that set and only accept specific Objects should override the setOptions(options) method.
   *
   * @param l The options for this param.
   */
  public void setOptions(final String[] l) {
    // Sorted and deduplicated, so for SELECT and RADIO_OPTIONS getTypeDefault picks the smallest
    // string.
    options = new TreeSet<String>(Arrays.asList(l));
  }

  /**
   * set options with a generic set.
   *
   * @param s What we want options for this param to be.
   */
  public void setOptions(final Set<?> s) {
    // Stored as given, not copied.
    options = s;
  }

  /**
   * For internal use only
   */
  public void unsetOptions() {
    options = null;
  }

  /**
   * Registers an enum under the given name, or removes it if pe is null.
   *
   * @param name The name of the enum
   * @param pe the propenum to add.
   */
  public static void registerEnum(final String name, final PropEnum pe) {
    // A null enum removes the name rather than storing null.
    if (pe == null) {
      enums.remove(name);
    } else {
      enums.put(name, pe);
    }
  }

  public static PropEnum getEnum(final String name) {
    return enums.get(name);
  }

  public static void clearEnums() {
    // A new map replaces the old one, so a collection from an earlier getEnums keeps showing the
    // old enums.
    enums = new HashMap<String, PropEnum>();
  }

  public static Collection<PropEnum> getEnums() {
    // A live view: later registerEnum calls show through it.
    return enums.values();
  }

  public List<String> getDependents() {
    return dependents;
  }

  public void setDependents(final List<String> dependents) {
    this.dependents = dependents;
  }

  public Pattern getConstraints() {
    return constraints;
  }

  public void setConstraints(final Pattern constraints) {
    this.constraints = constraints;
  }

  protected Object confirmValue(final Object value) {
    return value;
  }

  /**
   * Return the value of string that matches the constraints given. If constraints
   * exist and the value does not match it then an exception is thrown. Note: the restored
   * value from toObject is returned to make sure we are actually using the restored value
   * but we return object because sub-classes may have different validations and there
   * may be some instances we don't parse at this level.
   *
   * @param value The value to be validated.
   * @return the restored value if successful, an exception if not.
   */
  public Object validate(final String value) {
    if (constraints != null) {
      // matches() requires the whole value to fit, so the pattern "[0-9]+" rejects "12a".
      if (!constraints.matcher(value).matches()) {
        final String message = "Value '" + value + "' does not match constraints '" + constraints + "' for Property " + getName();
        throw new InvalidPropertyException(getName(), value, message, null);
      }
    }

    // The parsed object is returned after confirmValue, so callers use it rather than the string.
    return confirmValue(PropertyUtils.toObject(this, value));
  }

  /**
   * Check if a property is in a preset state. A preset (or "set") state means it has been assigned a
   * particular value that should be used. It is not user definable or dependent on other
   * values.
   *
   * @return true if the property has been set to a particular value.
   */
  public boolean isPreset() {
    return getMode() == PropertyMode.PRESET;
  }

  /**
   * Check if a property is in a Prompt state. A prompt means the user can assign a value
   * to this property at the time of running.
   *
   * @return true if the property can be assigned a value at runtime.
   */
  public boolean isPrompt() {
    return getMode() == PropertyMode.PROMPT;
  }

  /**
   * Check if a property is in a Enum state. An Enum means the user can pick different values
   * that are already designated.
   *
   * @return true if the property can be loaded with different values.
   */
  public boolean isPicklist() {
    return getMode() == PropertyMode.PICK_LIST;
  }

  /**
   * Check if a property holds no value of its own, i.e. is in mode UNSET or USER.
   *
   * @return true if the property is set to unset.
   */
  public boolean isUnset() {
    return getMode() == PropertyMode.UNSET || getMode() == PropertyMode.USER;
  }

  /**
   * Use this call if you do want to use the property as a value though this should be a preset value.
   *
   * @return true if the property is set to preset or prompt (indicating it should be used).
   */
  public boolean isSet() {
    // PICK_LIST does not count as set.
    return getMode() == PropertyMode.PRESET || getMode() == PropertyMode.PROMPT;
  }

  /**
   * Set this property to preset mode.
   *
   * @param value The value for this property
   */
  public void setPreset(final Object value) {
    // Reconvert this and we should be set
    moveToMode(PropertyMode.PRESET, PropertyUtils.toObject(this, value.toString()));
  }

  /**
   * This method is just a convenience method to move a variable to unset in order to support the type still but not have a value incase we
   * transition back to it. This way the default value is not replaced back into the variable.
   *
   * @param isTrue If true, the property is moved to unset.
   */
  public void setUnset(final boolean isTrue) {
    if (isTrue) {
      // Throws IllegalArgumentException when UNSET is not a valid mode, as for a required
      // property. false leaves the mode alone.
      moveToMode(PropertyMode.UNSET);
    }
  }

  /**
   * Sets the property this param is shared with.
   *
   * @param pd The property definition this param is shared with.
   */
  public void setSharedWith(final PropertyDef pd) {
    setAttribute(PropertyDef.SHARED_WITH, pd);
  }

}
