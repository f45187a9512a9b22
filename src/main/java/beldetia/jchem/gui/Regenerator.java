/*
 * Drives an interactive recalculation of structure tables from the main frame. run lists the
 * structure tables, lets the user pick tables and options in a TransferDialog, asks for
 * confirmation, and then calls the matching static worker for each selected option. The three
 * workers each show a ProgressReporter, disable the frame and set a wait cursor while
 * UpdateHandler does the work. They then report success, errors or cancellation in a message. The
 * menu bar is disabled at the start of run and re-enabled in the finally blocks of run and of each
 * worker, and the dialog choices are saved back into the shared Properties.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Regenerator implements Runnable{
  private JFrame parent;
  private ConnectionHandler conh;
  private  Properties settings; 

  public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings)
  {
    this.parent=parent;
    this.conh=conh;
    this.settings=settings;
  }

  public void run(){
    // The menu bar stays off for the whole run; every exit, including the early returns below,
    // re-enables it through the finally block.
    parent.getJMenuBar().setEnabled(false);
    try {
      Cursor prevCursor = parent.getCursor();
      parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      Vector<String> tables;
      // The cursor is restored in finally so a failing table lookup does not leave the wait cursor
      // behind.
      try{
        tables = (new DatabaseProperties(conh)).
          getStructureTableNames();
      } finally {
        parent.setCursor(prevCursor);
      }
      // With no structure tables there is nothing to offer, so the run ends after a message.
      if(tables.size()==0){
        MessageDialog.
	    showMessage(parent,
			"No tables to recalculate.");
        parent.getJMenuBar().setEnabled(true);
        return;
      }

      TransferDialogData tdd;
      // A null result from selectTable ends the run without recalculating.
      if((tdd=selectTable(tables))==null)
	return;

      String msg=null;
      ArrayList<String> tableNames=new ArrayList<String>();
      if(tdd.regenerateAll){
	tableNames.addAll(tables);
      }
      else{
	tableNames.add(tdd.selectedTable);
      }
      int count=tableNames.size();
      // Either all tables or only the selected one are copied into an array, because the workers
      // take String[].
      String[] tableList=new String[count];
      for(int i=0;i<count;i++){
	tableList[i]=tableNames.get(i);
      }
      
      // option keys: 0 = all data, 1 = Chemical Terms only,
      // 2 = table data without Chemical Terms, 3 = molecular descriptors
      Boolean isCTNeeded=(Boolean) tdd.regenerationOptions.get(1);
      Boolean isWithoutCTNeeded=(Boolean) tdd.regenerationOptions.get(2);
      // When both Chemical Terms (1) and table data without them (2) are chosen, they are merged
      // into option 0, so the work runs as one full recalculation rather than two passes.
      if(isCTNeeded!=null && isCTNeeded && isWithoutCTNeeded!=null && isWithoutCTNeeded){//all selected
	 tdd.regenerationOptions.remove(Integer.valueOf(1));
	 tdd.regenerationOptions.remove(Integer.valueOf(2));
	 tdd.regenerationOptions.put(0, true);
      }

      if(tdd.regenerateAll){
	msg="Are you sure you want to recalculate the "+
	    "following data for all tables?\n\n";
      }
      else{
	msg="Are you sure you want to recalculate the "+
	    "following data for table '"+tdd.selectedTable+"'?\n\n";
      }
      int i=1;
      for(Integer key : tdd.regenerationOptions.keySet()){
	Boolean value=(Boolean)(tdd.regenerationOptions.get(key));
	if(value != null && value){
	  if(key.intValue()==1){
	    msg+=i+". Chemical Terms\n";
	  }
	  else if(key.intValue()==0){
	    msg+=i+". JChem table data\n";
	    i++;
	    msg+=i+". Chemical Terms\n";
	  }
	  else if(key.intValue()==2){
	    msg+=i+". JChem table data\n";
	  }
	  else if(key.intValue()==3){
	    msg+=i+". Molecular descriptors\n";
	  }
	  i++;
	}
      }
      msg+="\n";
      if(i==1){
        MessageDialog.
	    showMessage(parent,
			"No options selected.");
        parent.getJMenuBar().setEnabled(true);
        return;
      }
      // Any answer other than No, including closing the confirmation, starts the recalculation.
      if(JOptionPane.
	   showConfirmDialog(parent, msg,
			     "",
			     JOptionPane.YES_NO_OPTION)!=JOptionPane.
	   NO_OPTION){
	for(Integer key : tdd.regenerationOptions.keySet()){
	  Boolean value = (Boolean)(tdd.regenerationOptions.get(key));
	  if(value != null && value){
	    if(key.intValue()==1){
	      regenerateCTColumns(tableList,conh,parent);
	    }
	    else if(key.intValue()==0){
	      regenerateTables(tableList,conh,parent,true);
	      
	    }
	    else if(key.intValue()==2){
	      regenerateTables(tableList,conh,parent,false);
	    }
	    else if(key.intValue()==3){
	      // A null table name stands for all tables, as the progress text of regenerateMDTables
	      // also shows.
	      regenerateMDTables(tdd.regenerateAll ? null : tdd.selectedTable,
				 conh,parent);
	    }
	  }
	}
      }
    }
    catch(SQLException ex){
      MessageDialog.showSQLMessage(parent,ex);
    }
    catch(Throwable ex){
      MessageDialog.showErrorMessage(parent,ex);
    }
    finally{
      parent.getJMenuBar().setEnabled(true);
    }
  }

  /**
   * Recalculates tables one after another, with or without Chemical Terms columns as
   * chemTermCalcNeeded says. A false result from UpdateHandler marks failure but the loop goes on.
   * A cancellation, read from the reporter after each table, shows a message and stops the loop,
   * and the summary message appears only when nothing was cancelled. Any Throwable is shown as an
   * error dialog.
   */
  public static void regenerateTables(String[] tableNames,
				      ConnectionHandler conh, JFrame parent,
				      boolean chemTermCalcNeeded){
    try{
      boolean canceled=false;
      boolean success=true;

      for(int x=0;x < tableNames.length;x++){
        
	String tableName=tableNames[x];
	// Min and max of 1 make the reporter's update step 1.
	ProgressReporter m =
	  new ProgressReporter(parent, "Recalculating " + tableName + " ...",
			       "Molecule: ", true, 1, 1);

	Cursor prevCursor=null;
	if(parent!=null){
	  prevCursor=parent.getCursor();
	  parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  // The frame is disabled during the call and re-enabled in finally together with the cursor
	  // and the reporter, even if the update throws.
	  parent.setEnabled(false);
	}
	try{
	  if(chemTermCalcNeeded){
	    if(!UpdateHandler.recalculateTable(conh,tableName,false,
					       null,null,null,m)){
	      success=false;
	    }
	  }
	  else{
	    if(!UpdateHandler.recalculateWithoutCTColumns(conh,tableName,false,
							  null,null,m)){
	      success=false;
	      }
	  }
	  
	  if(m.isCanceled()){
	    canceled=true;
	  }
	}
	finally{
	  if(parent!=null){
	    parent.setCursor(prevCursor);
	    parent.setEnabled(true);
	  }
	  m.close();
	}
	if(canceled){
	  if(success){
	    MessageDialog.showMessage(parent,"Recalculation cancelled");
	  }
	  else{
	    MessageDialog.
		showMessage(parent,
			    "Recalculation cancelled. Please, check the console output because errors have occured during regeneration");
	  }
	  break;
	}
      }

      if(!canceled){
	if(success){
	  MessageDialog.
	      showMessage(parent,
			  "JChem tables have been recalculated successfully");
	}
	else{
	  MessageDialog.
	      showMessage(parent,
			  "Errors have occurred during recalculation, "+
			  "please, check the console output for details");
	}
      }
    }
    catch(Throwable ex){
      MessageDialog.showErrorMessage(parent,ex);
    }
    finally{
      // The menu bar is re-enabled here too, so the worker also restores it when called from
      // outside run.
      if(parent != null){
        parent.getJMenuBar().setEnabled(true);
      }
    }
  }
  
  /**
   * Recalculates only the Chemical Terms columns of each table. The column list is read per table
   * from one DatabaseProperties, and a table with no such columns is skipped and counts as
   * success. Cancellation and error messages follow regenerateTables.
   */
  public static void regenerateCTColumns(String[] tableNames,
					 ConnectionHandler conh,JFrame parent){
    try{
      boolean canceled=false;
      boolean success=true;
      DatabaseProperties dbProp=new DatabaseProperties(conh);
      for(int i=0;i<tableNames.length;i++){
        
	String tableName=tableNames[i];
	ProgressReporter m =
	  new ProgressReporter(parent, "Recalculating Chemical Terms in "
			       +tableName + " ...", "Molecule: ", true, 1, 1);
      
	Cursor prevCursor=null;
	if(parent!=null){
	  prevCursor=parent.getCursor();
	  parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  parent.setEnabled(false);
	}
	String[] columns=dbProp.getChemTermColumns(tableName);
	try{
	  if(columns.length>0 &&
	     !UpdateHandler.recalculateCTColumns(conh,tableName,columns,m)){
	    success=false;
	  }
	  if(m.isCanceled()){
	    canceled=true;
	  }
	}
	finally{
	  if(parent!=null){
	    parent.setCursor(prevCursor);
	    parent.setEnabled(true);
	  }
	  m.close();
	}
	if(canceled){
	  if(success){
	    MessageDialog.showMessage(parent,
				      "Chemical Terms recalculation cancelled");
	  }
	  else{
	    MessageDialog.
		showMessage(parent,"Chemical Terms recalculation cancelled. "+
			    "Please, check the console output because errors "+
			    "have occured during recalculation");
	  }
	  break;
	}
      }
      
      if(!canceled){
	if(success){
	  MessageDialog.
	      showMessage(parent,"Chemical Terms have been recalculated successfully");
	}
	else{
	  MessageDialog.
	      showMessage(parent,
			  "Errors have occurred during Chemical Terms recalculation, "+
			  "please, check the console output for details");
	}
      }
    }
    catch(Throwable ex){
      MessageDialog.showErrorMessage(parent,ex);
    }
    finally{
      if(parent != null){
        parent.getJMenuBar().setEnabled(true);
      }
    }
  }

  /**
   * Recalculates molecular descriptors in one UpdateHandler call, where a null tableName covers
   * all tables. With no loop, the cancel and summary messages are chosen in a single if/else.
   */
  public static void regenerateMDTables(String tableName,
					ConnectionHandler conh, JFrame parent){
    try{
      boolean canceled=false;
      boolean success=true;
      
      ProgressReporter m =
	new ProgressReporter(parent,
			     "Recalculating Molecular Descriptors "
			     + (tableName==null ? "..." :
				("for "+tableName+" ...")),
			     "Molecule: ", true, 1, 1);
      
      Cursor prevCursor=null;
      if(parent!=null){
	prevCursor=parent.getCursor();
	parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	parent.setEnabled(false);
      }
      try{
	if(!UpdateHandler.recalculateMDTables(conh,tableName,m)){
	  success=false;
	}
	
	if(m.isCanceled()){
	  canceled=true;
	}
      }
      finally{
	if(parent!=null){
	  parent.setCursor(prevCursor);
	  parent.setEnabled(true);
	}
	m.close();
      }
      if(canceled){
	if(success){
	  MessageDialog.showMessage(parent,
				    "Molecular Descriptor recalculation cancelled");
	}
	else{
	  MessageDialog.
	      showMessage(parent,"Molecular Descriptor recalculation cancelled. "+
			  "Please, check the console output because errors "+
			  "have occured during recalculation");
	}
      }
      else{
	if(success){
	  MessageDialog.
	      showMessage(parent,"Molecular Descriptors have been recalculated successfully");
	}
	else{
	  MessageDialog.
	      showMessage(parent,
			  "Errors have occurred during Molecular Descriptor recalculation, "+
			  "please, check the console output for details");
	}
      }
    }
    catch(Throwable ex){
      MessageDialog.showErrorMessage(parent,ex);
    }
    finally{
      if(parent != null){
        parent.getJMenuBar().setEnabled(true);
      }
    }
  }

  /**
   * Starts from the choices saved in settings, adds the current table list, and saves the dialog's
   * result back so the next run opens with it. A null result is passed on unsaved.
   */
  private TransferDialogData selectTable(Vector<String> tables){
    // 3: recalculation mode
    TransferDialogData tdd=
        TransferDialogData.getFromSettings(settings, 3);
    tdd.tables=tables;
    TransferDialog d=new
        TransferDialog(parent, 3, conh);
    d.setData(tdd);
    d.setVisible(true);
    tdd=d.getData();
    if(tdd!=null){
      tdd.save(settings);
    }
    return tdd;
  }
}
