/*
 * Moves inline template or script code out of view functions into shared library entries. A
 * function is handled only if its code property holds text and no library is set. The view is then
 * locked and the trimmed code is looked up in the shared codeToLibrary map. An existing entry is
 * reused, or a new one is created in a timestamped folder. The function then points at that
 * library and its code is cleared, so identical code across functions maps to a single entry.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.TemplateFunction;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.zul.Window;

class LibrariesFunctionHandler implements UIUtils.FunctionHandler {
	private static final Logger logger=Logger.getLogger(LibrariesFunctionHandler.class);
	
	private final Map<String,SurveyorLibrary> codeToLibrary;
	private final SurveyorLibrary.LibraryType type;
	
	private String folderName;
	private SurveyorLibrary folder;
	/**
	 * Numbers new entries (script1, script2, and so on), and counter minus one gives each entry's
	 * position in the folder.
	 */
	private int counter=1;
	
	
	public LibrariesFunctionHandler(Map<String, SurveyorLibrary> codeToLibrary,SurveyorLibrary.LibraryType type) {
		super();
		this.codeToLibrary = codeToLibrary;
		this.type=type;
		
		// The folder name is the type plus "s_" plus the creation time, so a script handler's
		// folder starts with "scripts_"; kk is the hour of day from 1 to 24.
		DateFormat df=new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
		folderName=type+"s_"+df.format(new Date());
	}

	@Override
	public boolean handle(Window owner,ViewCategory vc,ViewInfo v,List<Function> funcPath) {
		Function currentFunc=funcPath.get(0);
		
		// funcPath.get(0) is the function being handled. Only a function whose class matches this
		// handler's library type is changed; anything else returns false.
		if(type==SurveyorLibrary.LibraryType.template && currentFunc instanceof TemplateFunction){
			return replaceCodeWithRef(owner,v, currentFunc, "template", "library-template");
		} else if(type==SurveyorLibrary.LibraryType.script && currentFunc instanceof ScriptingFunction){
			//we have script function, replace actual code with library demand
			return replaceCodeWithRef(owner,v, currentFunc, "code", "library-script");
		}
		
		return false;
	}
	
	private boolean replaceCodeWithRef(Window owner,ViewInfo v,Function currentFunc,String codePropName,String libPropName){
		PropertyDef codeProp=currentFunc.getProperties().get(codePropName);
		PropertyDef libProp=currentFunc.getProperties().get(libPropName);
		
		if(codeProp!=null && libProp!=null){
			String codeStr=((String)codeProp.getPropertyValue());
			SurveyorLibrary lib=((SurveyorLibrary)libProp.getPropertyValue());
			
			// Functions with empty code, or with a library already set, are left unchanged and the
			// method returns false.
			if(!StringUtils.isEmpty(codeStr) && lib==null){				
				// If the view lock cannot be taken, the call fails with IllegalStateException
				// instead of skipping the function.
				if(App.getViews().getLock(v).tryLock(owner, ZKUtils.getUserName())){
					codeStr=codeStr.trim();//libraries are not whitespace sensitive
					lib=codeToLibrary.get(codeStr);
					
					if(lib==null){
						lib=createNewLib(v, currentFunc, codeStr);
						
						// Registering the new entry lets later functions with the same trimmed
						// code reuse it instead of creating a duplicate.
						codeToLibrary.put(codeStr, lib);
					} else if(logger.isDebugEnabled()){
						logger.debug(currentFunc.getName()+" in "+v.getName()+" will be replaced with existing entry "+lib.getPath());
					}
						
					// The library reference is set first and the code then emptied; afterwards an
					// asynchronous update event tells listeners that the view changed.
					libProp.moveToMode( PropertyMode.PRESET,lib);
					codeProp.moveToNoValueMode();
					
					ViewEvent ve=new ViewEvent(v, owner);
					ve.setUpdate(true);
					Events.throwEventAsynch(ve);
					
					return true;
				} else {
					String msg="View "+v.getName()+" was locked.";
					logger.warn(msg);
					throw new IllegalStateException(msg);
				}
			}
		} else
			logger.warn("codeProp and libProp must be present in function");
		
		return false;
	}

	private SurveyorLibrary createNewLib(ViewInfo v, Function currentFunc, String codeStr) {
		SurveyorLibrary lib;
		
		String newLibName=type.name()+counter;
		
		if(logger.isDebugEnabled())
			logger.debug(currentFunc.getName()+" in "+v.getName()+" will be replaced with a new entry named '"+newLibName+"'.");
		
		//got first library, create a folder
		if(folder==null){
			// The folder is created lazily, so a handler that never extracts anything adds no
			// empty folder to the catalog.
			folder=new SurveyorLibrary(folderName);
			App.getSurveyorLibraries().getLibraries().add(folder);
		}
		
		//create library
		lib=new SurveyorLibrary(newLibName, type, CurrentVersion.getBuildNumber(), null, null, null, codeStr);
		lib.setDescription("extracted from function");
		
		//create library in catalog
		folder.addQuietly(lib,counter-1);
		
		// Incremented only after insertion, so the first entry is named with 1 and placed at index
		// 0.
		counter++;
		
		return lib;
	}
}
