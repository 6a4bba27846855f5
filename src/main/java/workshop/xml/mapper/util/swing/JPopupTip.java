/*
 * Stores an image, text and background through setters. showPopup builds a new top-level tool
 * shell holding an image label and HTML-formatted text in a wrapping row, then places that shell
 * over a point of the parent. hidePopup disposes the shell and clears the showing flag.
 * showPopupOnDrag only records a flag here.
 */
package workshop.xml.mapper.util.swing;

import com.bea.wli.ide.common.ui.widgets.HTMLUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents a pop-up tip with an image and HTML text that is
 * shown above a given point of the parent composite until it is hidden.
 */

public class JPopupTip
{
	private static final long serialVersionUID = 1L;

	//------------------
	//   Member fields
	//------------------
	private String text;
	private Image image;
	private boolean showPopupOnDrag = false;
	private boolean popupShowing = false;
	private Composite parent ;
	/**
	 * Pale yellow default; setPopupBackground replaces it for later showPopup calls only, since
	 * the colour is read when the shell is built.
	 */
	private static final RGB TOOL_TIP_BACKGROUND =
      new RGB( 255, 255, 215 ) ;
	  private RGB backgroundColor = TOOL_TIP_BACKGROUND;
	private Shell tip;
	//---------------------
	//   Constructor
	//---------------------
	/**
	 * Constructor of the popup tip.
	 */
	public JPopupTip( Composite parent )
	{
		this.parent = parent;
	}

	public void  showPopupOnDrag(boolean show)
	{
		this.showPopupOnDrag = show;
	}


	public void setPopupText( String text )
	{
		this.text = text;
	}
	
	public void setPopupText( Image image, String text )
	{
		this.text = text;
		this.image = image;
	}

	public void setPopupBackground( RGB backgroundColor )
	{
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Show the popup at the given point.
	 */
	public void showPopup( Point p )
	{
		Display display = PlatformUI.getWorkbench().getDisplay();
		// A new Color is allocated on each call; the dispose listener added below frees it
		// together with its shell.
		Color c = new Color( display, backgroundColor ) ;
		tip = new Shell( display, SWT.ON_TOP | SWT.TOOL ) ;
		RowLayout l = new RowLayout() ;
		l.type = SWT.HORIZONTAL ;
		l.wrap = true ;
		l.spacing = 8 ;
		tip.setLayout( l ) ;

		Label imageLabel = new Label( tip, SWT.NONE ) ;
		imageLabel.setImage( this.image ) ;
		imageLabel.setBackground( c ) ;

		StyledText textCtrl = new StyledText( tip, SWT.NONE ) ;
		textCtrl.setBackground( c ) ;
		HTMLUtil.setHTMLText( textCtrl, text ) ;

		tip.setBackground( c ) ;

		tip.pack() ;

		Point s = tip.computeSize( SWT.DEFAULT, SWT.DEFAULT ) ;
		// p is in the parent's coordinates and is mapped to display coordinates. The shell is
		// centred horizontally on the point with its bottom edge at the point. For example, size
		// 100x40 at mapped (300,200) gives bounds x=250, y=160.
		Point pp = display.map( parent, null, p.x, p.y ) ;
		tip.setBounds( pp.x - s.x / 2, pp.y - s.y, s.x, s.y ) ;
		tip.setVisible( true ) ;
		tip.addDisposeListener( e -> c.dispose() ) ;
		popupShowing = true;
	}


	/**
	 * Hide the popup.
	 */
	public void hidePopup()
	{
		// Does nothing harmful when no shell exists or it was already disposed; disposing the
		// shell also frees its colour through the listener from showPopup.
		if ( tip != null && !tip.isDisposed() ) {
			tip.dispose() ;
		}
		tip = null;
		popupShowing = false;
	}


	/**
	 * Is the popup currently showing?
	 */
	public boolean isShowing()
	{
		// The flag is set by showPopup and cleared by hidePopup; it does not ask the shell whether
		// it is still open.
		return popupShowing;
	}

}
