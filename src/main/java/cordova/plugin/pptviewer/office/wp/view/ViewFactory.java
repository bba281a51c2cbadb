/*
 * Maps a numeric view type to a new view for an element, picking the view class by the type and,
 * for leaf elements, by the element's attributes and the shape it refers to.
 */
package cordova.plugin.pptviewer.office.wp.view;

import cordova.plugin.pptviewer.office.common.shape.AbstractShape;
import cordova.plugin.pptviewer.office.common.shape.AutoShape;
import cordova.plugin.pptviewer.office.common.shape.WPAutoShape;
import cordova.plugin.pptviewer.office.simpletext.model.AttrManage;
import cordova.plugin.pptviewer.office.simpletext.model.IElement;
import cordova.plugin.pptviewer.office.simpletext.view.IView;
import cordova.plugin.pptviewer.office.system.IControl;

public class ViewFactory
{
	public static IView createView(IControl control, IElement elem, IElement parent, int type)
	{
		IView view = null;
		switch(type)
		{
			case 4:
				view = new PageView(elem);
				break;
			case 5:
				view = new ParagraphView(elem);
				break;
			case 6:
				view = new LineView(elem);
				break;
			case 7:
				// Attribute 13 marks an element that refers to a shape; its shape ID is looked up
				// in the system kit's WP shape manager.
				if(AttrManage.instance().hasAttribute(elem.getAttribute(), (short)13))
				{
					AbstractShape shape = control.getSysKit().getWPShapeManage().getShape(
						AttrManage.instance().getShapeID(elem.getAttribute()));
					if (shape != null)
					{
						// Shape types 2 and 5 get a ShapeView, type 0 an ObjView; any other shape
						// type leaves view null.
						if (shape.getType() == 2 || shape.getType() == 5)
						{
							view = new ShapeView(parent, elem, (AutoShape)shape);
						}
						else if (shape.getType() == 0)
						{
							view = new ObjView(parent, elem, (WPAutoShape)shape);
						}
					}
					else
					{
						// A missing shape still yields an ObjView, with a null shape.
						view = new ObjView(parent, elem, null);
					}							
				}
				else if(AttrManage.instance().hasAttribute(elem.getAttribute(), (short)16))
				{
					view = new EncloseCharacterView(parent, elem);
				}
				else
				{
					view = new LeafView(parent, elem);
				}
				break;				
			case 9:
				// For type 9, an element whose own type is 2 becomes a TableView, and any other
				// becomes a ParagraphView.
				view = elem.getType() == 2 ?
						new TableView(elem) : new ParagraphView(elem);
				break;				
			case 10:
				view = new RowView(elem);
				break;
			case 11:
				view = new CellView(elem);
				break;
			case 12:
				view = new TitleView(elem);
				break;
			case 13:
				view = new BNView();
				break;
			// Unknown type codes fall through, so the method returns null.
			default:
				break;
		}
		return view;
	}

	public static void dispose()
	{
		
	}
}
