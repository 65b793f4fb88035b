import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

//Runs SmartShopper in MicroEmulator's headless device and uses it as a person would
public final class SmartShopperTest
{
	private SmartShopper midlet;
	private Displayable screen; //The screen shown last
	
	//Start the MIDlet in a new device, with an empty record store
	@Before
	public final void start() throws Exception
	{
		// The manifest serves as the descriptor, so the help texts checked by getAppProperty come
		// from it.
		final String jad=new File("src/main/resources/META-INF/MANIFEST.MF").getAbsolutePath();
		// The emulator runs on its own thread, so the test polls for the first screen instead of
		// waiting for the call. The memory record store makes each run start with no saved items.
		new Thread(()->Headless.main(new String[]{"--usesystemclassloader","--rms","memory","--propertiesjad",jad,"SmartShopper"})).start();
		started(null);
	}
	
	//Leave without saving, so that the next start finds nothing
	@After
	public final void stop()
	{
		midlet.notifyDestroyed();
	}
	
	//Wait until a start of the MIDlet other than old shows its first screen
	private final void started(final MIDlet old) throws InterruptedException
	{
		// 200 tries of 50 ms give a start about 10 seconds before the test fails.
		for(int i=0;i<200;i++)
		{
			final MIDlet m=MIDletBridge.getCurrentMIDlet();
			//No Display asked for before the MIDlet has its own, or there would be two
			if(m instanceof SmartShopper&&m!=old&&MIDletBridge.getMIDletAccess(m).getDisplayAccess()!=null&&Display.getDisplay(m).getCurrent()!=null)
			{
				midlet=(SmartShopper)m;
				screen=Display.getDisplay(m).getCurrent();
				return;
			}
			Thread.sleep(50);
		}
		fail("SmartShopper did not start");
	}
	
	//Wait until the next screen shows
	private final Displayable next() throws InterruptedException
	{
		final Display display=Display.getDisplay(midlet);
		// 100 tries of 50 ms wait about 5 seconds; a screen that never changes then fails the next
		// assertion.
		for(int i=0;i<100&&display.getCurrent()==screen;i++) Thread.sleep(50);
		assertNotSame(screen,display.getCurrent());
		screen=display.getCurrent();
		return(screen);
	}
	
	//Perform the command of that label that the screen offers, on entry index of a list if index>=0
	private final void perform(final String label,final int index) throws Exception
	{
		// The selection is set before the command, so the command acts on that entry.
		if(index>=0) ((List)screen).setSelectedIndex(index,true);
		// getCommands is not public, so it is reached by reflection; the first command with a
		// matching label is used.
		final Method commands=Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for(final Object command:(Vector)commands.invoke(screen))
			if(((Command)command).getLabel().equals(label))
			{
				midlet.commandAction((Command)command,screen);
				return;
			}
		fail(screen.getTitle()+" offers no "+label);
	}
	
	//Select entry index of the list shown
	private final void select(final int index)
	{
		((List)screen).setSelectedIndex(index,true);
		// An implicit list sends SELECT_COMMAND on a choice. No wait follows, because a choice may
		// leave the screen unchanged.
		midlet.commandAction(List.SELECT_COMMAND,screen);
	}
	
	//The entries of the list shown
	private final String entries()
	{
		final List list=(List)screen;
		String s="";
		// Entries are joined by commas without spaces, and an empty list gives "".
		for(int i=0;i<list.size();i++) s+=(i>0?",":"")+list.getString(i);
		return(s);
	}
	
	//The entries of the Shopping List, shown from Item Selection
	private final String shoppingList() throws Exception
	{
		perform("Shopping List",-1);
		next();
		assertEquals("Shopping List",screen.getTitle());
		return(entries());
	}
	
	//Fill the Edit Item form shown
	private final void fill(final String name,final boolean oneTime,final boolean askRemark,final String remark)
	{
		// Fields by position: 0 name, 1 the one-time and ask-remark flags in that order, 2 remark.
		final Form form=(Form)screen;
		((TextField)form.get(0)).setString(name);
		((ChoiceGroup)form.get(1)).setSelectedFlags(new boolean[]{oneTime,askRemark});
		((TextField)form.get(2)).setString(remark);
	}
	
	//The fields of the Edit Item form shown
	private final String fields()
	{
		final Form form=(Form)screen;
		final ChoiceGroup choice=(ChoiceGroup)form.get(1);
		return(((TextField)form.get(0)).getString()+","+choice.isSelected(0)+","+choice.isSelected(1)+","+((TextField)form.get(2)).getString());
	}
	
	//Add an item with New and Ok
	private final void add(final String name,final boolean oneTime,final boolean askRemark,final String remark) throws Exception
	{
		perform("New",-1);
		next();
		fill(name,oneTime,askRemark,remark);
		perform("Ok",-1);
		next();
	}
	
	@Test
	public final void startShowsEmptyItemSelection()
	{
		assertEquals("Item Selection",screen.getTitle());
		assertEquals("",entries());
	}
	
	@Test
	public final void newItemGoesInAlphabeticalPlaceChosen() throws Exception
	{
		add("Milk",false,false,"");
		add("Bread",false,false,"");
		add("Cheese",false,false,"");
		assertEquals("Bread,Cheese,Milk",entries());
		perform("New",-1);
		assertEquals("Edit Item",next().getTitle());
		perform("Cancel",-1);
		next();
		assertEquals("Bread,Cheese,Milk",entries());
		assertEquals("Bread,Cheese,Milk",shoppingList());
	}
	
	@Test
	public final void editItemUpdatesAndMovesIt() throws Exception
	{
		add("Apple",false,false,"");
		add("Bread",false,false,"");
		perform("Edit",0);
		next();
		assertEquals("Apple,false,false,",fields());
		fill("Zucchini",true,true,"2");
		perform("Ok",-1);
		next();
		assertEquals("Bread,Zucchini",entries());
		assertEquals("Bread,Zucchini (2)",shoppingList());
		perform("Edit",1); //From the Shopping List, which it goes back to
		next();
		assertEquals("Zucchini,true,true,2",fields());
		fill("Carrot",false,false,"");
		perform("Ok",-1);
		next();
		assertEquals("Shopping List",screen.getTitle());
		assertEquals("Bread,Carrot",entries());
	}
	
	@Test
	public final void deleteItem() throws Exception
	{
		perform("Delete",-1); //Nothing to delete
		assertEquals("",entries());
		add("Apple",false,false,"");
		add("Bread",false,false,"");
		perform("Delete",0);
		next();
		assertEquals("Bread",entries());
		assertEquals("Bread",shoppingList());
	}
	
	@Test
	public final void chooseItemsWithRemark() throws Exception
	{
		add("Bread",false,false,"");
		add("Eggs",false,true,"");
		// Choosing on Item Selection toggles an item on or off the Shopping List, and new items
		// start on it. This takes Bread off.
		select(0);
		assertEquals("Eggs",shoppingList());
		perform("Item Selection",-1);
		next();
		select(0);
		// Eggs goes off here.
		select(1);
		select(1); //Eggs chosen again: asks for a remark
		assertEquals("Set Remark",next().getTitle());
		((TextField)((Form)screen).get(1)).setString("12");
		perform("Ok",-1);
		next();
		assertEquals("Bread,Eggs (12)",shoppingList());
		perform("Item Selection",-1);
		next();
		select(1);
		select(1);
		next();
		perform("Ok",-1); //Blank remark
		next();
		assertEquals("Bread,Eggs",shoppingList());
	}
	
	@Test
	public final void checkOffShoppingList() throws Exception
	{
		add("Apples",false,false,"");
		add("Butter",false,false,"");
		add("Coffee",true,false,"");
		add("Dates",false,false,"");
		add("Eggs",false,false,"");
		// Butter and Dates go off the Shopping List.
		select(1);
		select(3);
		assertEquals("Apples,Coffee,Eggs",shoppingList());
		select(1); //One-time: gone for good
		assertEquals("Apples,Eggs",entries());
		// Eggs is checked off but stays an item, unlike Coffee.
		select(1);
		assertEquals("Apples",entries());
		perform("Item Selection",-1);
		assertEquals("Item Selection",next().getTitle());
		assertEquals("Apples,Butter,Dates,Eggs",entries());
		assertEquals("Apples",shoppingList());
	}
	
	//Help shows that screen's text from the descriptor
	private final void help(final String key) throws Exception
	{
		final Displayable shown=screen;
		perform("Help",-1);
		final Alert alert=(Alert)next();
		// Without this, a missing property would pass as null equal to null.
		assertNotNull(alert.getString());
		assertEquals(midlet.getAppProperty(key),alert.getString());
		// Going back by hand does not depend on how long the alert stays.
		Display.getDisplay(midlet).setCurrent(shown);
		next();
	}
	
	@Test
	public final void helpOnEachScreen() throws Exception
	{
		add("Eggs",false,true,"");
		help("Item_Selection_Help_Text");
		perform("Shopping List",-1);
		next();
		help("Shopping_List_Help_Text");
		perform("New",-1);
		next();
		help("Edit_Item_Help_Text");
		perform("Cancel",-1);
		next();
		perform("Item Selection",-1);
		next();
		select(0);
		// Eggs asks for a remark, so it is taken off and chosen again.
		select(0);
		next();
		help("Set_Remark_Help_Text");
	}
	
	@Test
	public final void exitSavesAndNextStartReadsBack() throws Exception
	{
		// A non-ASCII name checks that text survives saving and reading back.
		add("Crème fraîche",true,false,"2");
		add("Bread",false,true,"");
		select(0);
		perform("Exit",-1);
		assertEquals(RecordStoreHelper.DEFAULT_STORE,RecordStore.listRecordStores()[0]);
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Passing the old MIDlet waits for the new instance, not the one that exited.
		started(midlet);
		assertEquals("Bread,Crème fraîche",entries());
		assertEquals("Crème fraîche (2)",shoppingList());
		perform("Edit",0);
		next();
		assertEquals("Crème fraîche,true,false,2",fields());
	}
}
