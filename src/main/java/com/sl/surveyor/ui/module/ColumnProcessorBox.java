/*
 * Edits a set of regular-expression match/replace pairs for one column, shown in a popup opened
 * from the edit button. setMappings builds the popup: a column name box, one editable row per
 * pair, and a trailing row whose only control adds rows. getMappings reads the popup back and
 * skips that trailing row. Text typed into each match or replace box is tracked in lastValueMap,
 * and getMappings reads it from there. Row edits, adds, deletes and Clear all call
 * setChanged(true), which stars the label and switches the edit button between Add and Edit by row
 * count.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.source.SqlQuery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

public class ColumnProcessorBox extends Hbox
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the popup: setMappings empties it and attaches a fresh popup on each call, and
     * setUninitialized empties it.
     */
    private Hbox      holderHB;
    private Button    editB;
    private Button    clearB;
    /**
     * Both are null until setMappings builds the popup. getMappings tests colNameTB and setChanged
     * tests mapLB for null to treat the box as uninitialized.
     */
    private Textbox   colNameTB;
    private Listbox   mapLB;
    /**
     * True once the user has altered the mappings since the last setMappings or setUninitialized;
     * shown as a trailing star on the label.
     */
    private boolean   changed = false;
    private Label     visibleLabel;
    /**
     * Holds the latest text of each match or replace textbox, keyed by the component. It is filled
     * when a box is created and again on each onChanging event, and getMappings reads these values
     * rather than the boxes' own text.
     */
    Map<Component, String> lastValueMap = new HashMap<Component, String>();

    /**
     * Lays out the label, holder, edit button and Clear in that order, then starts uninitialized.
     * The edit button therefore stays disabled until setMappings receives a non-null map.
     */
    public ColumnProcessorBox()
    {
        visibleLabel = new Label("");
        appendChild(visibleLabel);

        holderHB = new Hbox();
        holderHB.setParent(this);
        editB    = new Button("");
        clearB   = new Button("Clear");

        editB.setParent(this);
        clearB.setParent(this);

        // Rebuilds the popup from an empty map, which leaves only the add row, then marks the box
        // changed. setChanged then labels the edit button Add and hides Clear.
        clearB.addEventListener(Events.ON_CLICK, new EventListener()
        {
            @Override
            public void onEvent(Event event) throws Exception
            {
                setMappings(new HashMap<String, LinkedHashMap<Pattern, Pattern>>());
                setChanged(true);
            }
        });

        setUninitialized();
    }

    private void setUninitialized()
    {
        editB.setDisabled(true);
        clearB.setVisible(false);
        holderHB.getChildren().clear();
        colNameTB = null;
        mapLB = null;
        setChanged(false);
    }

    /**
     * Returns at most one entry: the trimmed, lowercased column name mapped to its ordered
     * patterns. For column " Host " with rows ("a","b") and ("","") plus the add row, the loop
     * visits two rows, skips the blank one and returns {host={a=b}}. An empty column name, or no
     * non-blank rows, gives an empty map. An invalid pattern throws WrongValueException bound to
     * the offending textbox.
     */
    public Map<String, LinkedHashMap<Pattern, Pattern>> getMappings()
    {
        Map<String, LinkedHashMap<Pattern, Pattern>> ret =
                new HashMap<String, LinkedHashMap<Pattern, Pattern>>();
        // No popup has been built because null mappings were set, so there is nothing to read.
        if (colNameTB == null)
            return ret;

        String col = colNameTB.getText().toLowerCase().trim();

        if (col.length() > 0)
        {
            LinkedHashMap<Pattern, Pattern> map = new LinkedHashMap<Pattern, Pattern>();

            // Stops one short of the item count because the last item is the add row, which holds
            // no textboxes.
            for (int i = 0; i < mapLB.getItemCount() - 1; i++)
            {
                Listitem li = mapLB.getItemAtIndex(i);

                // Each editable row holds the match box in its first cell and the replace box in
                // its second, as built by createEditableRow.
                Textbox matchTB =
                        (Textbox)(((Listcell)(li.getChildren().get(0))).getChildren().get(0));

                String match = lastValueMap.get(matchTB);

                Textbox replaceTB =
                        (Textbox)(((Listcell)(li.getChildren().get(1))).getChildren().get(0));

                String replace = lastValueMap.get(replaceTB);

                // Pairs with both sides blank are ignored; a row with only one side filled is
                // still kept.
                if (match.length() > 0 || replace.length() > 0)
                {
                    Pattern matchP;
                    Pattern replaceP;
                    // The match side goes through SqlQuery.createPattern and the replace side is
                    // compiled directly. A syntax error on either side is reported against its own
                    // textbox.
                    try { matchP = SqlQuery.createPattern(match); }
                    catch (PatternSyntaxException e) { throw new WrongValueException(matchTB, e.getMessage()); }
                    try { replaceP = Pattern.compile(replace); }
                    catch (PatternSyntaxException e) { throw new WrongValueException(replaceTB, e.getMessage()); }
                    // The LinkedHashMap keeps the rows' on-screen order. Pattern does not override
                    // equals, so two rows with the same match text stay as separate entries.
                    map.put(matchP, replaceP);
                }
            }

            // A column with no usable rows is left out entirely rather than mapped to an empty
            // map.
            if (!map.isEmpty())
                ret.put(col, map);
        }

        return ret;
    }

    /**
     * Rebuilds the popup from the given mappings, while null resets the box to the uninitialized
     * state. Only one column is edited: with several keys, the one shown is whichever the map's
     * iterator yields first. An empty map shows an empty column name and no editable rows. The
     * method ends by clearing the changed flag, so the values just loaded become the baseline.
     */
    public void setMappings(Map<String, LinkedHashMap<Pattern, Pattern>> procs)
    {
        if (procs == null)
        {
            setUninitialized();
            return;
        }

        // Discards the previous popup and its rows before building new ones.
        holderHB.getChildren().clear();
        editB.setDisabled(false);
        // The setChanged call at the end recomputes this visibility from the row count.
        clearB.setVisible(procs.isEmpty() == false);

        // create the popup
        Popup popup = new Popup();
        popup.setParent(holderHB);
        editB.setPopup(popup);

        Execution exec = Executions.getCurrent();

        // The fixed width applies only to clients where isExplorer() is true and isExplorer7() is
        // false.
        if (exec.isExplorer() && !exec.isExplorer7())
            popup.setWidth("435px");

        // create the content
        Vbox popupVB = new Vbox();
        popupVB.setParent(popup);

        String colName = "";

        if (procs.keySet().size() > 0)
        {
            colName = procs.keySet().iterator().next();
        }

        Hbox colHB = new Hbox();
        colHB.setParent(popupVB);

        new Label("Column:").setParent(colHB);
        colNameTB = new Textbox(colName);
        colNameTB.setParent(colHB);

        // Renaming the column marks the box changed only when the box already yields mappings. The
        // getMappings call here can throw WrongValueException for a bad pattern.
        colNameTB.addEventListener("onChange", new EventListener()
        {
            @Override
            public void onEvent(Event event) throws Exception
            {
                if (changed == false && getMappings().size() > 0)
                    setChanged(true);
            }
        });

        mapLB = new Listbox();
        mapLB.setParent(popupVB);
        mapLB.setWidth("400px");
        mapLB.setHeight("150px");

        new Listhead().setParent(mapLB);
        (new Listheader("Match")).setParent(mapLB.getListhead());
        (new Listheader("Replace")).setParent(mapLB.getListhead());
        Listheader lh3 = new Listheader("");

        lh3.setParent(mapLB.getListhead());
        lh3.setWidth("60px");

        // Looks up by the chosen name, so for an empty map this is null and no editable rows are
        // added.
        Map<Pattern, Pattern> colMappings = procs.get(colName);

        if (colMappings != null)
        {
            for (Pattern match : colMappings.keySet())
            {
                createEditableRow(match, colMappings.get(match)).setParent(mapLB);
            }
        }

        // row for adding new process entries
        Listitem li = new Listitem();
        li.setParent(mapLB);

        Listcell lc1 = new Listcell();
        lc1.setParent(li);

        Space space1 = new Space();

        space1.setWidth("100px");
        space1.setParent(lc1);

        Listcell lc2 = new Listcell();
        lc2.setParent(li);

        Space space2 = new Space();

        space2.setWidth("100px");
        space2.setParent(lc2);

        Listcell lc3 = new Listcell();
        lc3.setParent(li);

        Button newB = new Button("+");

        newB.setParent(lc3);
        newB.setTooltiptext("Add a new row");
        newB.setWidth("24px");

        // Inserts before the last item, which stays this add row, so new rows always land above
        // it.
        newB.addEventListener(Events.ON_CLICK, new EventListener()
        {
            @Override
            public void onEvent(Event event) throws Exception
            {
                // add a row above this one
                mapLB.getItems().add(
                        mapLB.getItemCount() - 1,
                        createEditableRow(Pattern.compile(""), Pattern.compile("")));
                setChanged(true);
            }
        });

        Space space3 = new Space();

        space3.setWidth("24px");
        space3.setParent(lc3);

        setChanged(false);
    }

    /**
     * Builds one editable row: match and replace textboxes in the first two cells, and a third
     * cell holding delete and insert-above buttons. Both handlers capture the row itself, so they
     * act on its current position in the list rather than on its index at creation.
     */
    private Listitem createEditableRow(Pattern find, Pattern replace)
    {
        Listitem ret = new Listitem();

        Listcell lc1 = new Listcell();
        lc1.setParent(ret);

        Textbox matchTB = createPatternBox(find);

        matchTB.setParent(lc1);

        Listcell lc2 = new Listcell();
        lc2.setParent(ret);

        Textbox replaceTB = createPatternBox(replace);

        replaceTB.setParent(lc2);

        Listcell deleteLC = new Listcell();
        deleteLC.setParent(ret);

        Button deleteB = new Button("-");

        deleteB.setParent(deleteLC);
        deleteB.setTooltiptext("Delete this row");
        deleteB.setWidth("24px");

        deleteB.addEventListener(Events.ON_CLICK, new EventListener()
        {
            @Override
            public void onEvent(Event event) throws Exception
            {
                ((Listbox)(ret.getParent())).getItems().remove(ret);
                setChanged(true);
            }
        });

        Button newB = new Button("+");

        newB.setParent(deleteLC);
        newB.setTooltiptext("Add a new row above this");
        newB.setWidth("24px");

        newB.addEventListener(Events.ON_CLICK, new EventListener()
        {
            @Override
            public void onEvent(Event event) throws Exception
            {
                // add a row above this one
                mapLB.getItems().add(
                        mapLB.getIndexOfItem(ret),
                        createEditableRow(Pattern.compile(""), Pattern.compile("")));
                setChanged(true);
            }
        });

        return ret;

    }

    /**
     * Creates a textbox showing the pattern's source and registers it in lastValueMap with that
     * text, so getMappings finds a value even if the user never types. New rows pass empty
     * patterns, whose source is the empty string.
     */
    private Textbox createPatternBox(Pattern pattern)
    {
        Textbox matchTB = new Textbox(pattern.toString());

        lastValueMap.put(matchTB, matchTB.getText());

        // Blank input passes. Anything else must compile as a regex after trimming, otherwise the
        // box shows the syntax error.
        matchTB.setConstraint(new Constraint()
        {
            @Override   // Constraint
            public void validate(Component comp, Object value) throws WrongValueException
            {
                matchTB.clearErrorMessage();

                if (value.toString().trim().length() == 0) // permit blanks
                    return;

                try
                {
                    Pattern.compile(value.toString().trim());
                }
                catch (PatternSyntaxException e)
                {
                    throw new WrongValueException(matchTB, e.getMessage());
                }
            }
        });

        // onChanging fires as the user types, so lastValueMap holds the in-progress text and each
        // keystroke marks the box changed.
        matchTB.addEventListener(Events.ON_CHANGING, new EventListener()
        {
            @Override   // EventListener
            public void onEvent(Event event) throws Exception
            {
                InputEvent ie = (InputEvent)event;

                lastValueMap.put(ie.getTarget(), ie.getValue());

                setChanged(true);
            }
        });

        return matchTB;
    }

    /**
     * Besides setting the flag and label, sets the edit button and Clear from the row count. With
     * no list, or only the add row (item count 1), the button reads Add and Clear is hidden;
     * otherwise the button reads Edit and Clear is shown.
     */
    public void setChanged(boolean changed)
    {
        this.changed = changed;

        if (this.changed)
        {
            visibleLabel.setValue("Column Mappings:*");
            visibleLabel.setStyle("font-weight:bold");
        }
        else
        {
            visibleLabel.setValue("Column Mappings:");
            visibleLabel.setStyle("");
        }

        if (mapLB == null || mapLB.getItemCount() == 1)
        {
            editB.setLabel("Add");
            clearB.setVisible(false);
        }
        else
        {
            editB.setLabel("Edit");
            clearB.setVisible(true);
        }
    }

    public boolean isChanged()
    {
        return changed;
    }
}
