/*
 * Runs a two-screen shopping MIDlet: an item selection list shows every known item with an on/off
 * icon, and a shopping list shows only selected items with their remarks. All items live in one
 * Vector kept in descending name order, which both lists walk backwards so that names show
 * ascending. The Vector is loaded from and saved to the default record store as strings that start
 * with flag characters. commandAction dispatches by command label, working out the list row's item
 * for list commands. Two lazily built forms share currentItem and returnScreen between opening and
 * Ok or Cancel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SmartShopper extends MIDlet implements CommandListener 
{
	/**
	 * Splits name from remark in a stored string; the three characters before the name are the
	 * selected, one-time and ask-remark flags, each '1' or '0'.
	 */
	private static final String SEPARATOR="§~§"; //Item data separator
	private String 
		shoppingListTitle,
		itemSelectionTitle,
		editItemTitle,
		setRemarkTitle,
		helpTitle,
		newItemLabel,
		deleteLabel,
		editLabel,
		okLabel,
		cancelLabel,
		exitLabel,
		helpLabel,
		toItemSelectionLabel,
		toShoppingListLabel,
		itemNameLabel,
		itemRemarkLabel,
		oneTimeLabel,
		addRemarkLabel,
		shoppingListHelpText,
		itemSelectionHelpText,
		editItemHelpText,
		setRemarkHelpText;
	private Image 
		onImage,
		offImage;
	private List 
		itemSelectionList,
		shoppingList;
	private Form 
		editItemForm,
		remarkForm;
	private TextField 
		nameField,
		editRemarkField,
		remarkField;
	private ChoiceGroup 
		optionsChoice;
	private StringItem
		remarkPromptItem;
	/**
	 * Every known item in descending name order; null until init runs, which startApp uses as its
	 * first-start test.
	 */
	private Vector 
		items;
	/**
	 * Item being edited or given a remark; set when a form opens and cleared after Ok or Cancel.
	 */
	private Item 
		currentItem;
	/**
	 * Screen that was showing when a form opened; Cancel returns to it, and edit Ok rebuilds
	 * whichever list it was.
	 */
	private Displayable 
		returnScreen;
	/**
	 * Command types for Ok and Cancel and the remark field's input constraint, all set by init
	 * from application properties.
	 */
	private int okCommandType,cancelCommandType,remarkInputType;
	
	// Load items
	private final void loadItems()
	{
		// A missing or unreadable store yields the null default, leaving items empty.
		String[] datas=RecordStoreHelper.readStrings(RecordStoreHelper.DEFAULT_STORE,null); //Use RecordStoreHelper for storage
		items=new Vector();
		// Reading the array backwards undoes the reversal done in saveItems, so the vector order
		// survives a save and reload.
		if(datas!=null)
			for(int i=datas.length-1;i>=0;i--)
			{
				String s=datas[i];
				int j=s.indexOf(SEPARATOR);
				// For example, 101Milk§~§2 gives name Milk, selected, not one-time, ask remark,
				// and remark 2.
				items.addElement(new Item(s.substring(3,j),s.charAt(0)=='1',s.charAt(1)=='1',s.charAt(2)=='1',s.substring(j+SEPARATOR.length()))); //Construct item objects from strings
			}
	}

	// Save items
	private final void saveItems()
	{
		String[] datas=new String[items.size()];
		for(int i=datas.length-1;i>=0;i--)
		{
			Item item=(Item)items.elementAt(i);
			// Item i goes to slot length-1-i, so the stored array is the vector reversed.
			datas[datas.length-1-i]=(item.selected?"1":"0")+(item.oneTime?"1":"0")+(item.askRemark?"1":"0")+item.name+SEPARATOR+item.remark; //Convert items to strings
		}
		// The whole list is written as one record, replacing any earlier one.
		RecordStoreHelper.writeStrings(RecordStoreHelper.DEFAULT_STORE,datas);
	}

	// Switch screen
	private final void show(final Displayable screen)
	{
		Display.getDisplay(this).setCurrent(screen);
	}

	// Get custom property
    private final String getProperty(final String key,final String defaultValue)
    {
       	// getAppProperty reads an application descriptor or manifest attribute; absent keys give
       	// the default.
       	String s=getAppProperty(key);
       	return((s!=null)?s:defaultValue);
    }

	// Load strings
	private final void loadStrings()
	{
		shoppingListTitle=getProperty("Shopping_List_Title","Shopping List"); //[Shopping List]
		itemSelectionTitle=getProperty("Item_Selection_Title","Item Selection"); //[Item Selection]
		editItemTitle=getProperty("Edit_Item_Title","Edit Item"); //[Edit Item]
		setRemarkTitle=getProperty("Set_Remark_Title","Set Remark"); //[Set Remark]
		helpTitle=getProperty("Help_Title","Help"); //[Help]
		newItemLabel=getProperty("New_Item","New"); //[New]
		deleteLabel=getProperty("Delete_Item","Delete"); //[Delete]
		editLabel=getProperty("Edit_Item","Edit"); //[Edit]
		okLabel=getProperty("Ok","Ok"); //[Ok]
		cancelLabel=getProperty("Cancel","Cancel"); //[Cancel]
		exitLabel=getProperty("Exit","Exit"); //[Exit]
		helpLabel=getProperty("Help","Help"); //[Help]
		toItemSelectionLabel=getProperty("To_Item_Selection","Item Selection"); //[Item Selection]
		toShoppingListLabel=getProperty("To_Shopping_List","Shopping List"); //[Shopping List]
		itemNameLabel=getProperty("Item_Name_Label","Name:"); //[Name:]
		itemRemarkLabel=getProperty("Item_Remark_Label","Remark:"); //[Remark:]
		oneTimeLabel=getProperty("One_Time_Label","One-time"); //[One-time]
		addRemarkLabel=getProperty("Add_Remark_Label","Add Remark"); //[Add Remark]
		// Help texts default to null, and a null text means that screen gets no Help command.
		shoppingListHelpText=getProperty("Shopping_List_Help_Text",null); //[null]
		itemSelectionHelpText=getProperty("Item_Selection_Help_Text",null); //[null]
		editItemHelpText=getProperty("Edit_Item_Help_Text",null); //[null]
		setRemarkHelpText=getProperty("Set_Remark_Help_Text",null); //[null]
	}

	// Save items and exit
	private final void saveAndExit(final boolean exit)
	{
		saveItems();
		// destroyApp passes false since the platform is already ending the MIDlet; the Exit
		// command passes true to ask for it.
		if(exit) notifyDestroyed();
	}

	// MIDlet destroyed
	protected final void destroyApp(final boolean unconditional) throws MIDletStateChangeException
	{
		saveAndExit(false);
	}

	// MIDlet paused
	protected final void pauseApp()
	{
	}

	// Create a list
	private final List createList(final String title,final String toList,final boolean help)
	{
		// IMPLICIT makes choosing a row fire List.SELECT_COMMAND, which commandAction treats as
		// toggling the item.
		List list=new List(title,List.IMPLICIT);
		// The Back command carries the other list's name, and commandAction switches lists by that
		// label.
		list.addCommand(new Command(toList,Command.BACK,0));
		list.addCommand(new Command(exitLabel,Command.EXIT,1));
		list.addCommand(new Command(newItemLabel,Command.SCREEN,2));
		list.addCommand(new Command(editLabel,Command.ITEM,3));
		list.addCommand(new Command(deleteLabel,Command.ITEM,4));
		if(help) list.addCommand(new Command(helpLabel,Command.HELP,5));
		list.setCommandListener(this);
		return(list);
	}
	
	// Create two lists according to item data
	private final void rebuildLists(final boolean selectList,final boolean shoppingListToo)
	{
		// Lists are created anew each time rather than cleared, each with its own commands.
		if(shoppingListToo) shoppingList=createList(shoppingListTitle,toItemSelectionLabel,shoppingListHelpText!=null);
		if(selectList) itemSelectionList=createList(itemSelectionTitle,toShoppingListLabel,itemSelectionHelpText!=null);
		for(int i=items.size()-1;i>=0;i--)
		{
			Item item=(Item)items.elementAt(i);
			// Walking from the end shows names ascending; a non-blank remark is appended in
			// parentheses, e.g. Milk (2).
			if(shoppingListToo&&item.selected) shoppingList.append(item.name+(item.remark.trim().equals("")?"":" ("+item.remark+")"),null);
			if(selectList) itemSelectionList.append(item.name,item.selected?onImage:offImage);
		}
	}
	
	// Show one of the two lists
	private final void showList(final boolean selectList)
	{
		if(selectList)
		{
			// Only the list about to be shown is rebuilt, so it picks up changes made on the other
			// screen.
			rebuildLists(true,false);
			show(itemSelectionList);
		}
		else
		{
			rebuildLists(false,true);
			show(shoppingList);
		}
	}
	
	// Show set remark form
	private final void showRemarkForm(final Item item)
	{
		currentItem=item;
		// The form is built on first use and reused, refreshing only its prompt and field.
		if(remarkForm==null)
		{
			remarkForm=new Form(setRemarkTitle);
			remarkPromptItem=new StringItem(null,null);
			remarkForm.append(remarkPromptItem);
			remarkField=new TextField(itemRemarkLabel,null,30,remarkInputType);
			remarkForm.append(remarkField);
			remarkForm.addCommand(new Command(okLabel,okCommandType,0));
			remarkForm.addCommand(new Command(cancelLabel,cancelCommandType,1));
			if(setRemarkHelpText!=null) remarkForm.addCommand(new Command(helpLabel,Command.HELP,2));
			remarkForm.setCommandListener(this);
		}
		remarkPromptItem.setText(itemNameLabel+" "+currentItem.name);
		// The field starts empty each time, so Ok replaces any earlier remark, even with an empty
		// one.
		remarkField.setString("");
		// Recorded before switching so the form can return to the list that opened it.
		returnScreen=Display.getDisplay(this).getCurrent();
		show(remarkForm);
	}
	
	// Show edit item form
	private final void showEditForm(final Item item)
	{
		currentItem=item;
		if(editItemForm==null)
		{
			editItemForm=new Form(editItemTitle);
			nameField=new TextField(itemNameLabel,null,30,TextField.ANY);
			editItemForm.append(nameField);
			optionsChoice=new ChoiceGroup(null,Choice.MULTIPLE,new String[]{oneTimeLabel,addRemarkLabel},null);
			editItemForm.append(optionsChoice);
			editRemarkField=new TextField(itemRemarkLabel,null,30,TextField.ANY);
			editItemForm.append(editRemarkField);
			editItemForm.addCommand(new Command(okLabel,okCommandType,0));
			editItemForm.addCommand(new Command(cancelLabel,cancelCommandType,1));
			if(editItemHelpText!=null) editItemForm.addCommand(new Command(helpLabel,Command.HELP,2));
			editItemForm.setCommandListener(this);
		}
		nameField.setString(currentItem.name);
		editRemarkField.setString(currentItem.remark);
		// For a new item both options start cleared and name and remark are empty.
		optionsChoice.setSelectedFlags(new boolean[]{currentItem.oneTime,currentItem.askRemark});
		returnScreen=Display.getDisplay(this).getCurrent();
		show(editItemForm);
	}
	
	// Initialize
	private final void init()
	{
		// Labels are loaded first because every list and form built later reads them.
		loadStrings();
		// Remark entry is numeric unless Set_Remark_Numeric is something other than 1.
		remarkInputType=getProperty("Set_Remark_Numeric","1").equals("1")?TextField.NUMERIC:TextField.ANY;
		// With Ok_Cancel_As_Screen_Command set to 1 both commands get type SCREEN; commandAction
		// still tells them apart by label.
		if(getProperty("Ok_Cancel_As_Screen_Command","0").equals("1")) okCommandType=cancelCommandType=Command.SCREEN;
		else
		{
			okCommandType=Command.OK;
			cancelCommandType=Command.CANCEL;
		}
		// Any icon that fails to load stays null, and rows that use it show text only.
		try
		{
			onImage=Image.createImage("/onList.png");
			offImage=Image.createImage("/offList.png");
		}
		catch(Exception e)
		{
		}
		loadItems();
		showList(true);
	}
	
	// MIDlet started
	protected final void startApp() throws MIDletStateChangeException
	{
		// Resuming after pauseApp keeps the current state instead of reloading items and screens.
		if(items==null) init();
	}

	// A command is performed
	public final void commandAction(final Command command,final Displayable screen)
	{
		// Exit saves the items and asks the platform to end the MIDlet.
		if(command.getCommandType()==Command.EXIT) saveAndExit(true);
		String label=command.getLabel();
		// New items start selected; they join items only on the edit form's Ok, so Cancel discards
		// them.
		if(label.equals(newItemLabel)) showEditForm(new Item("",true,false,false,""));
		else if(label.equals(helpLabel))
		{
			String s;
			// The screen that fired Help picks the text; any other screen is taken as the edit
			// form.
			if(screen==itemSelectionList) s=itemSelectionHelpText;
			else if(screen==shoppingList) s=shoppingListHelpText;
			else if(screen==remarkForm) s=setRemarkHelpText;
			else s=editItemHelpText;
			Alert alert=new Alert(helpTitle,s,null,null);
			alert.setTimeout(Alert.FOREVER);
			// Passing screen as the next displayable returns there once the alert, which has no
			// timeout, is dismissed.
			Display.getDisplay(this).setCurrent(alert,screen);
		}
		else if(label.equals(toItemSelectionLabel))
		{
			showList(true);
		}
		else if(label.equals(toShoppingListLabel))
		{
			showList(false);
		}
		else if(label.equals(okLabel)||label.equals(cancelLabel))
		{
			if(label.equals(okLabel)) //Ok
			{
				if(screen==editItemForm)
				{
					currentItem.name=nameField.getString(); //Name
					currentItem.remark=editRemarkField.getString(); //Remark
					currentItem.oneTime=optionsChoice.isSelected(0); //One-time
					currentItem.askRemark=optionsChoice.isSelected(1); //Add Remark
					// Removing then reinserting keeps the descending order for new and renamed
					// items alike.
					if(items.contains(currentItem)) items.removeElement(currentItem);
					int i=items.size()-1;
					while(i>=0)
					{
						Item item=(Item)items.elementAt(i);
						// The scan stops at the first item from the end whose name is not smaller;
						// inserting bb into [c, b, a] stops at c, index 0, and inserts at 1,
						// giving [c, bb, b, a].
						if(item.name.compareTo(currentItem.name)>=0) break;
						i--;
					}
					items.insertElementAt(currentItem,i+1); //Insert or move the item for alphabetical ordering
					// Rebuilds and shows whichever list opened the form, so the change appears
					// there.
					showList(returnScreen==itemSelectionList);
				}
				else
				{
					// The remark form is only opened from the selection list, so Ok goes back
					// there; that list shows names only and needs no refresh.
					currentItem.remark=remarkField.getString(); //Remark
					show(itemSelectionList);
				}
			}
			else
			{
				show(returnScreen);
			}
			// Cleared after both Ok and Cancel, so a stale item is never reused by the next form.
			currentItem=null;
			returnScreen=null;
		}
		else
		{
			boolean selectList=screen==itemSelectionList;
			// An empty list or no selected row gives -1, and nothing happens.
			int index=((List)screen).getSelectedIndex();
			if(index>=0)
			{
				Item item;
				if(selectList)
				{
					// Selection rows mirror items in reverse, so row 0 is the last element.
					item=(Item)items.elementAt(items.size()-1-index);
				}
				else
				{
					// Shopping rows count selected items from the end; with [c, b, a], b and a
					// selected, row 1 drops count to 0 at a and -1 at b, giving b.
					int count=index;
					int i=items.size()-1;
					do
					{
						item=(Item)items.elementAt(i);
						if(item.selected) count--;
						i--;
					}
					while(count>=0);
				}
				if(command==List.SELECT_COMMAND)
				{
					// On the shopping list this always clears the flag, since only selected items
					// are shown there.
					item.selected=!item.selected;
					if(selectList)
					{
						// Only this row's icon changes, so the list is updated in place instead of
						// rebuilt.
						itemSelectionList.set(index,item.name,item.selected?onImage:offImage);
						// Selecting an item marked for remarks opens the remark form at once.
						if(item.selected&&item.askRemark) showRemarkForm(item);
					}
					else
					{
						shoppingList.delete(index);
						// A one-time item checked off is dropped from items entirely, so it also
						// leaves the selection list.
						if(item.oneTime) items.removeElement(item);
					}
				}
				else if(label.equals(editLabel))
				{
					showEditForm(item);
				}
				else if(label.equals(deleteLabel))
				{
					items.removeElement(item);
					// Rebuilds the list the Delete came from so the removed row disappears.
					showList(selectList);
				}
			}
		}
	}
}
