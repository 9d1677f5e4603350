/*
 * Edits the default chart style in a dialog: background color, line shapes, data display, line
 * width and an ordered list of series colors. doAfterCompose loads the current values from App
 * properties into the controls and into the shared colorOrderListModel. The up, down, insert,
 * remove, reset and clear handlers rearrange that model, then call setColorListButtonStates so the
 * buttons match the list and its selection. Apply writes every value back through Config, and OK
 * applies and then exits.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Colorbox;
import org.zkoss.zul.Button;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;

public class ChartStyleWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private Colorbox bgColorCB;
	private Colorbox colorInsertCB;
	
	private Listbox lineShapesLB;
	private Listbox displayDataLB;
	private Listbox lineWidthLB;
	private Listbox colorOrderLB;
	private Button colorUpB;
	private Button colorDownB;
	private Button colorListClearB;
	private Button colorInsertB;
	private Button colorRemoveB;
	
	private ListModelList<String> colorOrderListModel;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		
		bgColorCB.setColor(App.getProperties().getProperty("global.chart.style.bgcolor.default"));
		
		String lineShapesValue = App.getProperties().getProperty("global.chart.style.shapes.default");
		ZKUtils.selectItemWithValue(lineShapesLB, lineShapesValue);

		String displayDataValue = App.getProperties().getProperty("global.chart.style.display-data.default");
		ZKUtils.selectItemWithValue(displayDataLB, displayDataValue);

		String lineWidthValue = App.getProperties().getProperty("global.chart.style.lineWidth.default");
		ZKUtils.selectItemWithValue(lineWidthLB, lineWidthValue);
		
		// The stored colors are one comma-separated string, so "red,blue" yields a two-item model
		// in that order. A null or empty value yields an empty model.
		String defaultColors = App.getProperties().getProperty("global.chart.style.data.series.colors.default");
		if(defaultColors != null && !defaultColors.equals("")){
			String[] val = defaultColors.split(",");
			colorOrderListModel = new ListModelList<String>(val);
		}else{
			colorOrderListModel = new ListModelList<String>();
		}
		colorOrderLB.setModel(colorOrderListModel);
		
		// Must run after the model is created, because button states are derived from the model's
		// size and selection.
		setColorListButtonStates();
	}

	public void onClick$cancelB(Event ev) throws InterruptedException {
		super.onClick$exitMI(null);
	}

	public void onClick$applyB(Event ev) throws InterruptedException {
		Config c = App.getConfig();
		c.setPropValue("global.chart.style.bgcolor.default", bgColorCB.getColor());
		// Each listbox stores the value of its selected item, cast to String.
		c.setPropValue("global.chart.style.shapes.default", (String)lineShapesLB.getSelectedItem().getValue());
		c.setPropValue("global.chart.style.display-data.default", (String)displayDataLB.getSelectedItem().getValue());
		c.setPropValue("global.chart.style.lineWidth.default", (String)lineWidthLB.getSelectedItem().getValue());

		// Copying through a LinkedHashSet drops repeated colors but keeps first-seen order, so
		// [red, blue, red] is saved as "red,blue". An empty model saves an empty string.
		Iterator<String> iterator = new LinkedHashSet<String>(colorOrderListModel).iterator();
		StringBuilder defaultColorsStringBuilder = new StringBuilder();
		while(iterator.hasNext()){
			String selectedItem = iterator.next();
			if(defaultColorsStringBuilder.length() != 0){
				defaultColorsStringBuilder.append(",");
			}
			defaultColorsStringBuilder.append(selectedItem);
		}
		c.setPropValue("global.chart.style.data.series.colors.default", defaultColorsStringBuilder.toString());
	}

	public void onClick$okB(Event ev) throws InterruptedException {
		onClick$applyB(ev);
		super.onClick$exitMI(null);
	}
	
	public void onClick$colorUpB(){
		
		Set<String> selected = colorOrderListModel.getSelection();
		
		if(selected.isEmpty()){
			return;
		}
		
		// Only the first selected element is moved. indexOf gives -1 when that value is not in the
		// list, and the guard below handles it.
		int index = colorOrderListModel.indexOf(selected.iterator().next());
		if(index == 0 || index < 0){
			//First element cannot be moved up, and neither can uninitialized selections
			return;
		}
		String selectedItem = colorOrderListModel.get(index);
		// Removing by value and re-adding one slot earlier swaps the item with its predecessor:
		// [a,b,c] with c selected at 2 becomes [a,c,b].
		colorOrderListModel.remove(selectedItem);
		colorOrderListModel.add(--index, selectedItem);
		// The item is selected again after being re-added, so repeated clicks keep moving the same
		// color.
		colorOrderListModel.addToSelection(selectedItem);
		setColorListButtonStates();
	}

	public void onClick$colorDownB(){
		
		Set<String> selected = colorOrderListModel.getSelection();
		
		if(selected.isEmpty()){
			return;
		}
		
		int index = colorOrderListModel.indexOf(selected.iterator().next());
		if(index == (colorOrderListModel.size()-1) || index < 0){
			//Last element cannot be moved down, and neither can uninitialized selections
			return;
		}
		
		// Removing and re-adding one slot later swaps the item with its successor: [a,b,c] with a
		// selected at 0 becomes [b,a,c].
		String selectedItem = colorOrderListModel.get(index);
		colorOrderListModel.remove(selectedItem);
		colorOrderListModel.add(++index, selectedItem);
		colorOrderListModel.addToSelection(selectedItem);
		setColorListButtonStates();
	}

	public void onClick$colorInsertB(){
		//color will be inserted after the selected item (or at the end of the list) and selected
		Set<String> selected = colorOrderListModel.getSelection();
		// With no selection, index starts at the last position so the pre-increment below appends.
		// With an empty list it is -1, so the color goes in at 0.
		int index = colorOrderListModel.size() - 1;
		if(selected != null && selected.iterator() != null && selected.iterator().hasNext()){
			index = colorOrderListModel.indexOf(selected.iterator().next());
		}
		String newColor = colorInsertCB.getColor();
		// A color already in the list is not added; a three-second warning appears next to the
		// color box instead. The existing entry is still selected below.
		if(!colorOrderListModel.contains(newColor)){
			colorOrderListModel.add(++index, newColor);
		}else{
			Clients.showNotification("Color Order list already contains this color", "warning", colorInsertCB, "start_center", 3000);
		}
		colorOrderListModel.addToSelection(newColor);
		setColorListButtonStates();
	}

	public void onClick$colorRemoveB(){
		//selected color will be removed and the previous one selected
		Set<String> selected = colorOrderListModel.getSelection();
		if(selected != null && selected.iterator() != null && selected.iterator().hasNext()){
			// After removal, the item before the removed one is selected, or the new first item if
			// the first was removed. Removing index 2 of [a,b,c] selects b; removing index 0 of
			// [a,b] selects b.
			int index = colorOrderListModel.indexOf(selected.iterator().next());
			colorOrderListModel.remove(index);

			int previousIndex = index -1 < 0 ? 0 : index -1;
			if(!colorOrderListModel.isEmpty()){
				colorOrderListModel.addToSelection(colorOrderListModel.get(previousIndex));
			}
		}
		setColorListButtonStates();
	}

	public void onClick$colorListResetB(){
		// Restores the list from Config's application properties, using the same comma split as
		// doAfterCompose; a missing or empty value leaves the list empty.
		String defaultColors = App.getConfig().getApplicationProps().getProperty("global.chart.style.data.series.colors.default");
		if(null != defaultColors && !defaultColors.equals("")){
			String[] val = defaultColors.split(",");
			colorOrderListModel.clear();
			colorOrderListModel.addAll(Arrays.asList(val));
		}else{
			colorOrderListModel.clear();
		}
		setColorListButtonStates();
	}
	public void onClick$colorListClearB(){
		colorOrderListModel.clear();
		setColorListButtonStates();
	}
	
	public void onSelect$colorOrderLB(Event ev){
		setColorListButtonStates();
	}

	/**
	 * Button states depend on list size and on the first selected item's position. An empty list
	 * enables only insert. No selection enables only clear and insert. The first item disables up,
	 * and also down when it is the only item. The last item disables down. A middle item enables
	 * all five buttons.
	 */
	public void setColorListButtonStates(){
		if(colorOrderListModel.isEmpty()){
			colorUpB.setDisabled(true);
			colorDownB.setDisabled(true);
			colorListClearB.setDisabled(true);
			colorInsertB.setDisabled(false);
			colorRemoveB.setDisabled(true);
		}else{
			Set<String> selected = colorOrderListModel.getSelection();
			if(selected != null && selected.iterator() != null && selected.iterator().hasNext()){
				int index = colorOrderListModel.indexOf(selected.iterator().next());
				if(index == 0){
					//Selected element is first item
					colorUpB.setDisabled(true);
					if(colorOrderListModel.size() == 1){
						colorDownB.setDisabled(true);
					}else{
						colorDownB.setDisabled(false);
					}
					colorListClearB.setDisabled(false);
					colorInsertB.setDisabled(false);
					colorRemoveB.setDisabled(false);
				}else if(index == colorOrderListModel.size() - 1){
					colorUpB.setDisabled(false);
					colorDownB.setDisabled(true);
					colorListClearB.setDisabled(false);
					colorInsertB.setDisabled(false);
					colorRemoveB.setDisabled(false);
				}else{
					colorUpB.setDisabled(false);
					colorDownB.setDisabled(false);
					colorListClearB.setDisabled(false);
					colorInsertB.setDisabled(false);
					colorRemoveB.setDisabled(false);
				}
			}else{
				colorUpB.setDisabled(true);
				colorDownB.setDisabled(true);
				colorListClearB.setDisabled(false);
				colorInsertB.setDisabled(false);
				colorRemoveB.setDisabled(true);
			}
		}
	}

}
