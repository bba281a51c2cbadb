/*
 * A view for a title element that keeps no container, control or document of its own; it forwards
 * each lookup to the page-root view set through setPageRoot and returns null until that root is
 * set, and dispose drops the link after the base cleanup.
 */
package cordova.plugin.pptviewer.office.wp.view;

import cordova.plugin.pptviewer.office.simpletext.control.IWord;
import cordova.plugin.pptviewer.office.simpletext.model.IDocument;
import cordova.plugin.pptviewer.office.simpletext.model.IElement;
import cordova.plugin.pptviewer.office.simpletext.view.AbstractView;
import cordova.plugin.pptviewer.office.simpletext.view.IView;
import cordova.plugin.pptviewer.office.system.IControl;

/**
 * word的标题使用
 */
public class TitleView extends AbstractView
{
	private IView pageRoot;
	
	public TitleView(IElement elem)
	{
		this.elem = elem;
	}
	
	/**
	 * 得到当前view的容器
	 */
	public IWord getContainer()
	{
		if(pageRoot != null)
		{
			return pageRoot.getContainer();
		}
		return null;
	}

	/**
	 * 得到控制器
	 */
	public IControl getControl()
	{
		if(pageRoot != null)
		{
			return pageRoot.getControl();
		}
		return null;
	}
	
	public  IDocument getDocument()
	{
		if(pageRoot != null)
		{
			return pageRoot.getDocument();
		}
		return null;
	}

	public void setPageRoot(IView pageRoot)
	{
		this.pageRoot = pageRoot;
	}

	public void dispose()
	{
		super.dispose();
		pageRoot = null;
	}
	
	/**
	 * 得到类型
	 */
	public short getType()

	{
		// Type code 12, the same number ViewFactory.createView maps to a new TitleView.
		return 12;
	}
}
