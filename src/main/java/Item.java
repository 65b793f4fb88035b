/**
 * Mutable record for one shopping item: its name, its remark, and flags for being on the list,
 * one-time removal and remark prompting.
 */
final class Item
{
	String name;
	boolean selected;
	boolean oneTime;
	boolean askRemark;
	String remark;
	
	Item(final String name,final boolean selected,final boolean oneTime,final boolean askRemark,final String remark)
	{
		this.name=name;
		this.selected=selected;
		this.oneTime=oneTime;
		this.askRemark=askRemark;
		this.remark=remark;
	}
}
