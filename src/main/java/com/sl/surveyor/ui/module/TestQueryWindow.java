/*
 * Runs one SQL or web-API discovery query against a datasource the user picks and streams its
 * messages into a list while it runs. Execute submits the query as a background task to the
 * application's worker service. The task writes each message into a shared concurrent queue, and a
 * 500 ms timer on the UI side moves them into the list model. When the task finishes, or the user
 * presses the button again (it is now labelled Cancel), doAbort stops the timer and restores the
 * Execute label. For object types that are not top-level, the user must also pick a top-level
 * object, which is passed to the query as a property.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.ExtendedDatasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.data.source.WebApiDatasource;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.ui.SurveyorWindow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Timer;

public class TestQueryWindow extends SurveyorWindow
{
    
    private static final String EXECUTE = "Execute";
    private static final String CANCEL = "Cancel";

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger     = Logger.getLogger( SqlDatasource.class );
    
    /**
     * Module whose datasources are offered; matched by reference, not by equality.
     */
    private Module m;
    private SqlQuery q;
    private Timer timer;
    /**
     * Backing model of the results list; each string is one message that the timer drained from
     * the queue.
     */
    private ListModelList<String> model = new ListModelList<String>();
    /**
     * Handle of the most recently submitted query task; the timer polls it and doAbort may cancel
     * it.
     */
    protected Future<List<String>> task;
    /**
     * Queue that the worker thread writes to and the UI timer reads from; a concurrent queue lets
     * both sides use it without extra locking.
     */
    private ConcurrentLinkedQueue<Object> messages = new ConcurrentLinkedQueue<>();
    private Button execB;
    private Button closeB;
    private ObjectType objectType;
    
    public TestQueryWindow(String title, final Module module, SqlQuery query, final ObjectType type) throws Exception
    {
        super(title, "center", true);
        super.onCreate();

        this.m = module;
        this.q = query;
        this.objectType = type;
        
        setWidth("600px");
        setHeight("400px");
        setSizable(true);
        
        Hbox datasourceHB = new Hbox();
        datasourceHB.setStyle( "margin-bottom:4px");
        datasourceHB.setParent(this);
        new Label("Select datasource to test against: ").setParent(datasourceHB);
        
        final Listbox datasourceLB = new Listbox();
        datasourceLB.setMold("select");
        datasourceLB.setWidth("300px");
        
        // Datasources are copied into a list and sorted by name so that the drop-down order does
        // not depend on the order of the application's map.
        List<Datasource> sortedDatasources = new ArrayList<Datasource>(  App.getData().getDatasources().values() );
        Collections.sort( sortedDatasources, new Comparator<Datasource>() 
        {
            @Override
            public int compare(Datasource o1, Datasource o2) 
            {
                return o1.getName().compareTo( o2.getName() );
            }
        } );
        for ( Datasource ds : sortedDatasources)
        {
            // Only extended datasources that belong to this window's module are offered.
            if ( ds instanceof ExtendedDatasource && ( ds.getModule() == m ) )
            {
                // A query on a non-top-level type needs a parent object from the datasource, so in
                // that case only connected or refreshing datasources are listed; with no type, or
                // a top-level type, every status is allowed.
                if ( objectType == null || objectType.isTopLevel() || ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing)
                {
                    ExtendedDatasource eds = ( ExtendedDatasource ) ds;
                    // The label shows the schema in parentheses when there is one, e.g. name "A"
                    // and schema "S" give "A (S)".
                    String info = "";
                    if ( eds.getSchema() != null )
                    {
                        info = " (" + eds.getSchema() + ")";
                    }
                    new Listitem( ds.getName() + info, ds ).setParent(datasourceLB);
                }
            }
        }
        
        datasourceLB.setParent(datasourceHB);
        // The first datasource is pre-selected so that Execute works at once; with no matching
        // datasource the list stays empty and Execute shows a prompt.
        if ( datasourceLB.getItemCount() > 0 )
        {
            datasourceLB.setSelectedIndex( 0 );
        }
        
        final Listbox toplevelLB = new Listbox();
        // The second drop-down appears only for non-top-level types; otherwise toplevelLB stays
        // unattached and empty, so the tasks below add no top-level property.
        if ( objectType != null && !objectType.isTopLevel() )
        {
            Hlayout hb = new Hlayout();
            hb.setParent(this);
            new Label( "Select a " + objectType.getTopLevel().getName() + " to query against:" ).setParent(hb);
            toplevelLB.setMold("select");
            toplevelLB.setParent(hb);
            
            // Each time the datasource selection changes, the top-level list is rebuilt from that
            // datasource's objects of the parent type.
            datasourceLB.addEventListener( "onSelect", new EventListener<Event>()
            {
                @Override
                public void onEvent(Event event) throws Exception 
                {
                    int count = 0;
                    toplevelLB.getItems().clear();
                    if ( datasourceLB.getSelectedItem() != null )
                    {
                        Datasource ds = (Datasource) datasourceLB.getSelectedItem().getValue();
                        Set<AnObject> objs = ds.getObjects( objectType.getTopLevel() );
                        if ( objs != null )
                        {
                            for ( AnObject o : objs )
                            {
                                SqlQueryFile qf = objectType.getModule().getQueryFile();
                                // An object is listed only if its platform satisfies the platform
                                // of at least one discovery query for this type path and the
                                // datasource's schema.
                                for ( SqlQuery q : qf.getDiscoveryQueriesToExecute( objectType.getPath(), ((ExtendedDatasource) ds).getSchema() ) )
                                {
                                    if ( o.getPlatform().isA( q.getPlatform() ) )
                                    {
                                        new Listitem( o.getName(), o ).setParent(toplevelLB);
                                        count++;
                                        // Stops at the first matching query so that each object is
                                        // added at most once.
                                        break;
                                    }
                                }    
                                // Caps the list: count rises by one per added object and is
                                // checked after each one, so at most 1001 objects are listed.
                                if ( count > 1000 )
                                    break;
                            }
                        }
                        if ( toplevelLB.getItemCount() > 0 )
                        {
                            toplevelLB.setSelectedIndex( 0 );
                        }
                        
                    }
                }
            });
        }
        
        execB = new Button( EXECUTE );
        execB.setParent(datasourceHB);
        
        Listbox resultsLB = new Listbox();
        resultsLB.setSizedByContent(false);
        resultsLB.setVflex("true");
        resultsLB.setParent(this);
        resultsLB.setModel( model);
        // Messages are colour-coded by prefix; the worker's own failures start with "Error: " and
        // so appear pink.
        resultsLB.setItemRenderer(new ListitemRenderer<String>()
        {
            @Override
            public void render(Listitem item, String data, int index) throws Exception 
            {
                item.setLabel( data );
                if ( data.startsWith( "Warn" ) )
                {
                    ((Listcell) item.getFirstChild()).setStyle( "background-color:Yellow" );
                }
                else if ( data.startsWith( "Error" ) )
                {
                    ((Listcell) item.getFirstChild()).setStyle( "background-color:LightPink" );
                }
            }
            
        });
        
        Hbox hb = new Hbox();
        hb.setParent(this);
        hb.setStyle("margin-left:auto; margin-right:auto; margin-top:6px; margin-bottom:0px");
        closeB = new Button( "Close" );
        closeB.setWidth( "60px");
        closeB.setParent(hb);
        closeB.addEventListener( "onClick", new EventListener<MouseEvent>() 
        {
            @Override
            public void onEvent(MouseEvent event) throws Exception 
            {
                onClose();
            }
            
        });
        
        // The timer polls twice a second. It is stopped before it is attached so that it runs only
        // while a task is active.
        timer = new Timer( 500 );
        timer.setRepeats(true);
        timer.stop();
        timer.setParent(datasourceHB);
        
        execB.addEventListener( "onClick", new EventListener<MouseEvent>() {

            @Override
            public void onEvent( MouseEvent event ) throws Exception
            {
                // The same button starts and cancels, so its current label decides which action
                // runs.
                if ( execB.getLabel().equals( CANCEL ) )
                {
                    doAbort();
                }
                else
                {
                    Listitem li = datasourceLB.getSelectedItem();
                    if ( li == null )
                    {
                        Messagebox.show( "Select a datasource to test against" );
                        return;
                    }
                    else
                    {
                        final Datasource datasource = li.getValue();

                        // Output from any earlier run is cleared before the new task starts.
                        model.clear();
                        execB.setLabel( CANCEL );
                        if ( datasource instanceof SqlDatasource )
                        {
                            final SqlDatasource ds = (SqlDatasource) datasource;
                            
                            // The SQL path opens its own connection for this run and closes it in
                            // finally, whether the query succeeds or throws.
                            task = App.getWorkerService().submit( new Callable<List<String>>() {
    
                                @Override
                                public List<String> call() throws Exception
                                {
                                    Connection conn = null;
                                    try
                                    {
                                        conn = ds.createConnectionDirectly();
                                        Map<String, Object> queryProps = new HashMap<String, Object>();
                                        // The selected top-level object is passed under the parent
                                        // type's name, only when exactly one is selected.
                                        if ( objectType != null && toplevelLB.getSelectedCount() == 1 )
                                        {
                                            ObjectType ot = objectType.getTopLevel();
                                            queryProps.put( ot.getName(), toplevelLB.getSelectedItem().getValue() );
                                        }
                                        ds.executeDiscoveryQuery( q, App.getGroovyEngine(), queryProps, type,
                                                new HashMap<>(), conn, messages, null, new HashMap<>(),
                                                new HashMap<>() );
                                    }
                                    catch ( Exception e )
                                    {
                                        // Failures go to the message queue rather than being
                                        // thrown, so the user sees them in the results list; the
                                        // task result is always null.
                                        messages.add( "Error: " + e.getMessage() );
                                        return null;
                                    }
                                    finally
                                    {
                                        DBUtils.closeResource( conn, logger );
                                    }
                                    return null;
                                }
                            });
                        }
                        else if ( datasource instanceof WebApiDatasource )
                        {
                            // The web-API path needs no connection; it passes the same top-level
                            // property and the shared message queue.
                            task = App.getWorkerService().submit( new Callable<List<String>>() {
                                @Override
                                public List<String> call() throws Exception
                                {
                                    try
                                    {
                                        WebApiDatasource wds = (WebApiDatasource) datasource;
                                        Map<String, Object> queryProps = new HashMap<String, Object>();
                                        if ( objectType != null && toplevelLB.getSelectedCount() == 1 )
                                        {
                                            ObjectType ot = objectType.getTopLevel();
                                            queryProps.put( ot.getName(), toplevelLB.getSelectedItem().getValue() );
                                        }
                                        wds.executeDiscoveryQuery( q, queryProps, type, messages );
                                    }
                                    catch ( Exception e )
                                    {
                                        messages.add( "Error: " + e.getMessage() );
                                        logger.debug( "", e );
                                        return null;
                                    }
                                    return null;
                                }
                            });
                        }
                        // The timer is started even when the datasource is neither kind above;
                        // task is replaced only for those two kinds.
                        timer.start();
                    }
                }
            }
            
        });
        
        timer.addEventListener( "onTimer", new EventListener<Event>() {

            @Override
            public void onEvent( Event event ) throws Exception
            {
                // Drains every queued message on each tick, in arrival order, into the list model.
                if ( messages != null )
                {
                    while ( true )
                    {
                        Object msg = messages.poll();
                        if ( msg == null )
                        {
                            break;
                        }
                        model.add( msg.toString() );
                    }
                }
                if ( task != null )
                {
                    // A finished task, whether it succeeded, failed or was cancelled, resets the
                    // window through the same path as a user cancel.
                    if ( task.isDone() )
                    {
                        doAbort();
                    }
                }
            }
        });
        // Fires the selection listener once for the pre-selected datasource so that the top-level
        // list is filled before the user touches anything.
        Events.postEvent( Events.ON_SELECT, datasourceLB, null );
    }

    /**
     * Shared by the Cancel button and the timer: stops polling, interrupts a task that is still
     * running, and makes the button start a new run again.
     */
    protected void doAbort()
    {
        timer.stop();
        if ( task != null && !task.isDone() )
        {
            task.cancel( true );
        }
        execB.setLabel( EXECUTE );
    }
    
}
