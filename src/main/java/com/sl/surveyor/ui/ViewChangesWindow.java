/*
 * Shows the changes recorded for one object type as a grouped grid. The caller passes change maps
 * in the composer's arg map, keyed by section name, with path keys and MetricsFile.ChangeType
 * values. Entries in "sqlMap" are first split into metric, discovery and filter query maps. Each
 * non-empty map then becomes a titled group with one row per path.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;

import java.util.Map;
import java.util.TreeMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Group;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Window;

public class ViewChangesWindow extends SurveyorForwardComposer {
  private static final long serialVersionUID = 1L;
  private Rows groupRows;
  
  @Override
  public void doAfterCompose(Component comp) throws Exception {
    super.doAfterCompose(comp);
    Window w=(Window)comp;
    // The "objectType" argument must be present, since its path is read right away for the title.
    ObjectType ot=(ObjectType)arg.get("objectType"); 
    w.setTitle("View Changes for "+ot.getPath());
    // A TreeMap orders the sections by key, not by label, so groups appear as discoveryQueryMap,
    // filterQueryMap, integrationMap, metricMap, metricQueryMap, platformMap.
    Map<String, String> nameMap=new TreeMap<String, String>();
    nameMap.put("metricMap", "Metric Definitions");
    nameMap.put("metricQueryMap","Metric Queries");
    nameMap.put("discoveryQueryMap","Discovery Queries");
    nameMap.put("filterQueryMap","Filter Queries");
    nameMap.put("platformMap","Platforms");
    nameMap.put("integrationMap","Integrations");
    Map<String,MetricsFile.ChangeType> metricQueryMap=new TreeMap<String,MetricsFile.ChangeType>();
    Map<String,MetricsFile.ChangeType> filterQueryMap=new TreeMap<String,MetricsFile.ChangeType>();
    Map<String,MetricsFile.ChangeType> discoveryQueryMap=new TreeMap<String,MetricsFile.ChangeType>();
    if(arg.get("sqlMap")!=null) {
      Map<String,MetricsFile.ChangeType> sqlMap=(Map<String,MetricsFile.ChangeType>)arg.get("sqlMap");
      // Each SQL path is routed by its prefix; for example "discoveries/x" goes to the discovery
      // map. A path that starts with none of the three prefixes is dropped.
      for(String path : sqlMap.keySet()) {
        if(path.startsWith("metric")) {
          metricQueryMap.put(path, sqlMap.get(path));
        } else if(path.startsWith("discoveries")) {
          discoveryQueryMap.put(path,sqlMap.get(path));
        } else if(path.startsWith("filter")) {
          filterQueryMap.put(path,sqlMap.get(path));
        }
      }
    }
    // The split maps are written back into arg under the keys nameMap uses, so the loop below
    // finds them; any caller entries under these keys are replaced.
    arg.put("metricQueryMap", metricQueryMap);
    arg.put("discoveryQueryMap",discoveryQueryMap);
    arg.put("filterQueryMap",filterQueryMap);
    for(String name: nameMap.keySet()) {
      if(arg.get(name)!=null) {
        Map<String,MetricsFile.ChangeType> changeMap=(Map<String,MetricsFile.ChangeType>)arg.get(name);
        // An empty map adds no group header at all.
        if(!changeMap.isEmpty()) {
          Group group=new Group();
          group.setParent(groupRows);
          group.setLabel(nameMap.get(name));
          for(String path: changeMap.keySet()) {
            Row row=new Row();
            new Label(path).setParent(row);
            new Label(changeMap.get(path).toString()).setParent(row);
            row.setParent(groupRows);
          }
        }
      }
    }
  }

  public void onClick$okB(Event e) {
    super.destroy();
  }

}
