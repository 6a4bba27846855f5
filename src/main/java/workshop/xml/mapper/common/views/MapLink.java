/*
 * Extends the generic tree-map link with mapper state: link, constraint and function types, an
 * expression, selection, hover, virtual and debug flags, an optional copy child link and
 * in-progress validation info. It draws itself with an SWT GC and hit-tests itself with java.awt
 * geometry. renderLink picks a color and stroke from that state, draws straight stubs, a cubic
 * curve and an arrow head, and then restores the GC's stroke. isUnderPoint rebuilds the same
 * curves as AWT shapes stroked JOIN_CURVE_WIDTH wide. Copy links (function type Function.XML with
 * a child link) also get a filled region between parent and child, drawn by renderCopyLinkArea.
 */
package workshop.xml.mapper.common.views;

import com.bea.wli.ide.mapper.MapperPlugin;
import com.bea.wli.ide.typesystem.ui.ITypeSystemNode;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.tree.TreePath;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import workshop.xml.mapper.common.model.api.Expression;
import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.map.MapModelInfo;
import workshop.xml.mapper.common.model.util.TreePathUtil;
import workshop.xml.mapper.util.swing.treemap.TreeMapLink;

public class MapLink extends TreeMapLink {
    /**
     * TYPE_NONE marks an unset constraint or function type; renderLink tests against it to choose
     * among the data-link styles.
     */
    public static final int TYPE_NONE            = -1;
    /**
     * Link type values that renderLink's outer switch dispatches on; any other value keeps the
     * default unselected color and 2px solid stroke.
     */
    public static final int DATA_LINK            = 0;
    public static final int SOURCE_JOIN_LINK     = 1;
    /**
     * In-progress links show the state of the user's mapping activity.
     */
    public static final int INPROGRESS_LINK      = 2;
    
    /**
     * In-progress colors, picked by the result type of _linkInfo while a mapping is being made.
     */
    private static final RGB VALID_INPROGRESS_LINK_COLOR   = new RGB(  16, 158,  16 );
    private static final RGB ERROR_INPROGRESS_LINK_COLOR   = new RGB( 254, 102, 102 );
    private static final RGB WARNING_INPROGRESS_LINK_COLOR = new RGB( 254, 204, 102 );

    /**
     * Used by every non-in-progress style when the link is hovered but not selected, because
     * selection is tested first.
     */
    private final static RGB MOUSE_OVER_COLOR              = new RGB( 254, 215,  99 );

    /**
     * The selected and virtual-selected colors hold the same RGB, so a selected virtual link looks
     * like any other selected link.
     */
    private final static RGB LINK_SELECTED_COLOR           = new RGB(  52, 171,   1 );
    private final static RGB LINK_NOT_SELECTED_COLOR       = new RGB( 165, 186, 214 );
    private final static RGB LINK_VIRTUAL_SELECTED_COLOR   = new RGB(  52, 171,   1 );
    private final static RGB LINK_VIRTUAL_NOT_SELECTED_COLOR     = new RGB( 206, 207, 206 );

    /**
     * Debugged links that are neither selected nor hovered are drawn in this gray with a 1px
     * dotted stroke.
     */
    private final static RGB DEBUG_DISABLE_COLOR           = new RGB( 189, 189, 189 );

    /**
     * Unhighlighted colors for data links with both a constraint and a function type, with only a
     * constraint, and for source-to-source join links.
     */
    private final static RGB DATA_CONSTRAINT_LINK_COLOR    = new RGB( 132, 134, 214 );
    private final static RGB CONSTRAINT_LINK_COLOR         = new RGB(  45, 170, 154 );
    private final static RGB SOURCE_JOIN_LINK_COLOR        = new RGB( 123, 121, 166 );

    /**
     * Copy links use the first color for their lines and the second for the region filled between
     * parent and child link.
     */
    private final static RGB COPY_LINK_COLOR               = new RGB( 214, 214,  34 );
    private final static RGB COPY_LINK_FILL_COLOR          = new RGB( 255, 255, 231 );

    /**
     * Drawn 2px below a selected link, or 4px below its end tabs, to make the link look thicker.
     */
    private final static RGB SELECTED_LINK_SHADOW_COLOR    = new RGB( 123, 134, 115 );
    
    /**
     * With a zero height, each curve's control points share the y of their endpoints, so the curve
     * is a horizontal S shape. For example, from (10,20) to (190,80) the control points are
     * (100,20) and (100,80).
     */
    private static final int LINK_CURVE_HEIGHT = 0;
    /**
     * Length of the straight stubs at each end of a link, the width of the stroke used for
     * hit-testing, and the sideways bulge of join-link curves.
     */
    private static final int JOIN_CURVE_WIDTH  = 10;

    /**
     * Starts as DATA_LINK; setLinkInfo switches it to INPROGRESS_LINK.
     */
    private int _linkType = DATA_LINK;
    private int _constraintType = TYPE_NONE;
    private int _functionType = TYPE_NONE;
    private Expression _expression;
    
    private boolean _isVirtual;
    private boolean _isSelected;
    private boolean _isMouseOver;
    private boolean _isDebugged;

    /**
     * When set and the function type is Function.XML, hit-testing and the copy-area fill use the
     * region between this link and the child.
     */
    private TreeMapLink _copyChildLink;
    
    private MapModelInfo _linkInfo;



    /**
     * Paths to the nearest MapperNodePeer-backed nodes, kept apart from the schema tree paths held
     * by the superclass; null when none could be resolved.
     */
    private TreePath _nodePeerSourcePath;
    private TreePath _nodePeerTargetPath;
    
    public MapLink() {
    }
    
    /**
     * For each end, climbs from the path's last ITypeSystemNode to the nearest ancestor whose node
     * peer is a MapperNodePeer. If no such ancestor exists, or the path does not end in an
     * ITypeSystemNode, that node-peer path stays null. When the argument is a MapLink, only its
     * link, function and constraint types are copied here.
     */
    public MapLink( final TreeMapLink link ) {
        super( link );
        if ( (link.getSourceTreePath() != null) && (link.getSourceTreePath().getLastPathComponent() instanceof ITypeSystemNode )) {
            ITypeSystemNode node = (ITypeSystemNode ) link.getSourceTreePath().getLastPathComponent();
            
            // if we have selected a leaf node then we need to get the 
            // nearest ancestor that is backed by a MapperNodePeer
            while ( ( node != null ) && !(node.getNodePeer() instanceof MapperNodePeer)) {
                // A parent that is not an ITypeSystemNode ends the climb with null, so no
                // node-peer path is set for this end.
                if ( node.getParent() instanceof ITypeSystemNode ) {
                    node = (ITypeSystemNode )node.getParent();
                } else {
                    node = null;
                }
            }
            if ( node != null ) {
                _nodePeerSourcePath = TreePathUtil.getTreePathFromNode( (MapperNodePeer) node.getNodePeer(), true );
            }
        }
        if (( link.getTargetTreePath() != null ) && (link.getTargetTreePath().getLastPathComponent() instanceof ITypeSystemNode )) {
            ITypeSystemNode node = (ITypeSystemNode ) link.getTargetTreePath().getLastPathComponent();
            
            // if we have selected a leaf node then we need to get the 
            // nearest ancestor that is backed by a MapperNodePeer
            while ( ( node != null ) && !(node.getNodePeer() instanceof MapperNodePeer)) {
                if ( node.getParent() instanceof ITypeSystemNode ) {
                    node = (ITypeSystemNode )node.getParent();
                } else {
                    node = null;
                }
            }
            if ( node != null ) {
                _nodePeerTargetPath = TreePathUtil.getTreePathFromNode( (MapperNodePeer) node.getNodePeer(), true );
            }
        }
        // Flags, expression, copy child link and link info are not carried over by this
        // constructor.
        if ( link instanceof MapLink ) {
            _linkType       = ((MapLink)link)._linkType;
            _functionType   = ((MapLink)link)._functionType;
            _constraintType = ((MapLink)link)._constraintType;           
        }
    }

    /**
     * Both paths must end in a MapperNodePeer, or the casts fail. The superclass gets schema paths
     * derived from those peers, while the node-peer paths are kept as given.
     */
    public MapLink( final TreePath sourcePath, final TreePath targetPath ) {
        super( TreePathUtil.getSchemaTreePathFromNode((MapperNodePeer)sourcePath.getLastPathComponent()),
              TreePathUtil.getSchemaTreePathFromNode((MapperNodePeer)targetPath.getLastPathComponent()) );
        _nodePeerSourcePath = sourcePath;
        _nodePeerTargetPath = targetPath;
    }
    
    public TreePath getNodePeerSourcePath() {
        return _nodePeerSourcePath;
    }
    
    public TreePath getNodePeerTargetPath() {
        return _nodePeerTargetPath;
    }
    
    public void setLinkType( final int type ) {
        _linkType = type;
    }
    
    public int getLinkType() {
        return _linkType;
    }
    
    public void setLinkInfo( final MapModelInfo info ) {
        // Setting info always forces the in-progress type, even for null info; renderLink then
        // draws a null-info link in the valid color.
        _linkInfo = info;
        _linkType = INPROGRESS_LINK;
    }
    
    public MapModelInfo getLinkInfo() {
        return _linkInfo;
    }
    
    public void setSelected( final boolean state ) {
        _isSelected = state;
    }
    
    public boolean isSelected() {
        return _isSelected;
    }
    
    public void setMouseOver( final boolean state ) {
        _isMouseOver = state;
    }
    
    public boolean isMouseOver() {
        return _isMouseOver;
    }
    
    public void setVirtual( final boolean state ) {
        _isVirtual = state;
    }
    
    public boolean isVirtual() {
        return _isVirtual;
    }
    
    public void setDebugged( final boolean state ) {
        _isDebugged = state;
    }
    
    public boolean isDebugged() {
        return _isDebugged;
    }
    
    public void setConstraintType( final int type ) {
        _constraintType = type;
    }
    
    public int getConstraintType() {
        return _constraintType;
    }
    
    public void setFunctionType( final int type ) {
        _functionType = type;
    }
    
    public int getFunctionType() {
        return _functionType;
    }

    public void setExpression( final Expression expr ) {
        _expression = expr;
    }
    
    public Expression getExpression() {
        return _expression;
    }

    public void setCopyChildLink( final TreeMapLink childLink ) {
        _copyChildLink = childLink;
    }
    
    public TreeMapLink getCopyChildLink() {
        return _copyChildLink;
    }
    /**
     * Hit-tests against the drawn geometry. Join links use their bracket outline, built 20*delta
     * wide to match renderLink's JOIN_CURVE_WIDTH*2*linkDelta, stroked 10px. Other links first
     * test a 10x4 tab at each end; with sp=(0,50) the source tab covers x 0 to 9 and y 48 to 51.
     * Then they test either the copy area or the stroked curve.
     */
    public boolean isUnderPoint( final Point point, final int delta ) {
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        if ( getSourceToSourceLink() == true ) {
            // Check for join link;  it's different from the data links
            Shape shape = ( new BasicStroke( JOIN_CURVE_WIDTH ) ).createStrokedShape( getJoinLinkArea(delta*20) );
            return shape.contains( new Point2D.Double(point.getX(), point.getY()) );
        } 
        
        // Normal links:
        //  Check if the cursor is hovering over the Source area or the Target area
        Rectangle sourceArea = new Rectangle( sp.x, sp.y-2, JOIN_CURVE_WIDTH, 4 );
        if ( sourceArea.contains(point) ) {
            return true;
        } 
        Rectangle targetArea = new Rectangle( tp.x-JOIN_CURVE_WIDTH, tp.y-2, JOIN_CURVE_WIDTH, 4 );
        if ( targetArea.contains(point) ) {
            return true;
        }
        // function type 1 is a copy link
        if ( getFunctionType() == Function.XML && _copyChildLink != null ) {
            // When this test misses, the method returns false without also testing the plain
            // curve; in the equal-ends case the copy shape already is that stroked curve.
            if ( getCopyLinkAreaShape(false).contains(new Point2D.Double(point.getX(), point.getY())) ) {
                return true;
            }
        } else {
            // Check for data-link curve
            Shape shape = (new BasicStroke( JOIN_CURVE_WIDTH )).createStrokedShape( createWave(sp,tp) );
            return shape.contains( new Point2D.Double(point.getX(), point.getY()) );
        }
        return false;
    }
    
    /**
     * @return a Point on the link's curve
     */
    public Point getPointOnCubicCurve() {
        // Scans one column, x = (tp.x - sp.x)/4, from the smaller to the larger endpoint y, and
        // returns the first point that isUnderPoint accepts with delta 0, or null if none. For
        // sp=(0,10) and tp=(200,60) it tests x=50 for y from 10 to 60. The same Point instance is
        // moved and returned.
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        int w4 = (tp.x - sp.x)/4;
        int endY = Math.max(tp.y,sp.y);
        int y = Math.min(tp.y,sp.y);
        Point point = new Point( w4, y );
        for ( ; y <= endY; ++y ) {
            point.setLocation( w4, y );
            if ( isUnderPoint(point, 0 ) == true ) {
                return point;
            }
        } // end of for ()
        return null;
    }

    /**
     * Does nothing without a GC. Uses only the y of the stored points: the source x becomes 0 and
     * the target x becomes borderAreaWidth, or 0 for join links, so drawing happens in the border
     * area's coordinates.
     */
    public void renderLink( final GC gc, final int borderAreaWidth, final int linkDelta ) {
        if ( gc == null ) {
            return;
        }
        Display display = PlatformUI.getWorkbench().getDisplay();
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        sp.x = 0;
        if ( getSourceToSourceLink() == true ) {
            tp.x = 0;
        } else {
            tp.x = borderAreaWidth;
        }
        
        float lineWidth    = gc.getLineWidth();
        // Snapshot of the GC's line settings, restored at the end so later drawing is unaffected.
        StrokeData defData = new StrokeData( gc );
        StrokeData stroke  = new StrokeData( 2 );
        RGB linkColor      = LINK_NOT_SELECTED_COLOR;
        boolean copyLink   = getFunctionType() == Function.XML;
        
        // Data links take the first match of: debugged, virtual, constraint and function type,
        // constraint only, function only. With no match the defaults stay, whatever the selection.
        // Example: a constraint is set, the function is Function.XML, and the link is not
        // highlighted; it is drawn in COPY_LINK_COLOR, 2px, dashed 18 on and 6 off.
        switch ( getLinkType() ) {
          case MapLink.DATA_LINK:
            if ( isDebugged() == true ) {
                // In every ternary below, selection outranks mouse-over, and either one widens the
                // stroke to 3px.
                linkColor = (isSelected() == false && isMouseOver() == false) ?
                        DEBUG_DISABLE_COLOR :
                        (isSelected() ? LINK_SELECTED_COLOR : MOUSE_OVER_COLOR);
                stroke = (isSelected() == false && isMouseOver() == false) ?
                        new StrokeData( 1,SWT.CAP_FLAT, SWT.JOIN_BEVEL, new int[] {1,1}, SWT.LINE_CUSTOM ) :
                        new StrokeData( 3 );
                break;
            }
            if ( isVirtual() ) {
                linkColor = (isSelected() == false && isMouseOver() == false) ?
                        LINK_VIRTUAL_NOT_SELECTED_COLOR :
                        ( isSelected() ? LINK_VIRTUAL_SELECTED_COLOR : MOUSE_OVER_COLOR );
                stroke = (isSelected() == false && isMouseOver() == false) ?             
                        new StrokeData( 2 ) : new StrokeData( 3 );
                
                break;
            }
            if ( getConstraintType() != MapLink.TYPE_NONE  
              && getFunctionType() != MapLink.TYPE_NONE  ) {
                float[] dash = new float[] {18,6,};
                linkColor = (isSelected() == false && isMouseOver() == false) ?
                        (copyLink ? COPY_LINK_COLOR : DATA_CONSTRAINT_LINK_COLOR) :
                        ( isSelected() ? LINK_SELECTED_COLOR : MOUSE_OVER_COLOR );
                stroke = (isSelected() == false && isMouseOver() == false) ?
                        new StrokeData( 2, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {18,6,}, SWT.LINE_CUSTOM ) :
                        new StrokeData( 3, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {18,6,}, SWT.LINE_CUSTOM );
                break;
            }
            if ( getConstraintType() != MapLink.TYPE_NONE  ) {
                float[] dash = new float[1];
                dash[0] = 6;
                linkColor = (isSelected() == false && isMouseOver() == false) ?
                         CONSTRAINT_LINK_COLOR :
                         ( isSelected() ? LINK_SELECTED_COLOR : MOUSE_OVER_COLOR );
                stroke = (isSelected() == false && isMouseOver() == false) ?
                        new StrokeData( 2, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {6,}, SWT.LINE_CUSTOM ) :
                        new StrokeData( 3, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {6,}, SWT.LINE_CUSTOM );
                break;
            }
            if ( getFunctionType() != MapLink.TYPE_NONE ) {
                linkColor = (isSelected() == false && isMouseOver() == false) ?
                        ( copyLink ? COPY_LINK_COLOR : LINK_NOT_SELECTED_COLOR) :
                        ( isSelected() ? LINK_SELECTED_COLOR : MOUSE_OVER_COLOR );
                stroke = (isSelected() == false && isMouseOver() == false) ?     
                        new StrokeData( 2 ) :
                        new StrokeData( 3 );
            }
            break;
          case MapLink.SOURCE_JOIN_LINK:
            linkColor = (isSelected() == false && isMouseOver() == false) ?
                    SOURCE_JOIN_LINK_COLOR :
                    (isSelected() ? LINK_SELECTED_COLOR : MOUSE_OVER_COLOR);
            stroke = (isSelected() == false && isMouseOver() == false) ?
                    new StrokeData( 2 ) :
                    new StrokeData( 3 );
            break;
          case MapLink.INPROGRESS_LINK:
            // A result type outside the three known values leaves the default unselected color.
            if ( _linkInfo != null ) {
                // result type: 0 = valid, 1 = warning, 2 = error
                switch ( _linkInfo._resultType ) {
                  case MapModelInfo.OK:
                    linkColor = VALID_INPROGRESS_LINK_COLOR;
                    break;
                  case MapModelInfo.WARNING:
                    linkColor = WARNING_INPROGRESS_LINK_COLOR;
                    break;
                  case MapModelInfo.ERROR:
                    linkColor = ERROR_INPROGRESS_LINK_COLOR;
                    break;
                  default:
                    break;
                } // end of switch ()
            } else {
                linkColor = VALID_INPROGRESS_LINK_COLOR;
            }
                
            // In-progress links always use a 2px dash of 4, whether selected or hovered.
            stroke = new StrokeData( 2, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {4,}, SWT.LINE_CUSTOM );
            break;
          default:
            break;
        } // end of switch ()
        stroke.restore(gc);
        // setColor sets background as well as foreground, so the later fillRectangle tabs match
        // the line color.
        setColor( linkColor, gc, display );

        // Antialiasing is turned on only for link types that also reach the matching turn-off
        // further down.
        if ( getLinkType() != INPROGRESS_LINK ) {
            setAntialias(gc, SWT.ON);
        } 
        if ( getSourceToSourceLink() == true ) {
            // The color is applied again because a selected join link's shadow pass changes the GC
            // colors.
            drawJoinLink( gc, JOIN_CURVE_WIDTH*2*linkDelta );
            setColor( linkColor, gc, display );
        } else {
            if ( isSelected() == true ) {
                // Draw link twice to make it look thicker when selected
                // Set 1st state to have more gray than black
                setColor( SELECTED_LINK_SHADOW_COLOR, gc, display );
                // The shadow repeats the main curve's shape, shifted 2px down.
                Point shadowSp = new Point( sp );
                Point shadowTp = new Point( tp );
                shadowSp.y += 2;
                shadowTp.y += 2;  
                Path shadowPath = new Path( display );
                shadowPath.moveTo( shadowSp.x+JOIN_CURVE_WIDTH, shadowSp.y );
                shadowPath.cubicTo( shadowSp.x+(borderAreaWidth/2), shadowSp.y-LINK_CURVE_HEIGHT, 
                    shadowTp.x-(borderAreaWidth/2), shadowTp.y+LINK_CURVE_HEIGHT, 
                    shadowTp.x-JOIN_CURVE_WIDTH, shadowTp.y );
                gc.drawPath( shadowPath );
                shadowPath.dispose();
                
                // restore color-1
                setColor( linkColor, gc, display );
            }
            // The link is a stub, a cubic curve and a stub. With borderAreaWidth 200, sp=(0,20)
            // and tp=(200,80): a stub from 0 to 10 at y 20, a curve from (10,20) via (100,20) and
            // (100,80) to (190,80), then a stub from 190 to 200 at y 80.
            gc.drawLine( sp.x, sp.y, sp.x+JOIN_CURVE_WIDTH, sp.y );
                
            Path path = new Path( display );
            path.moveTo( sp.x+JOIN_CURVE_WIDTH, sp.y );
            path.cubicTo( sp.x+(borderAreaWidth/2), sp.y-LINK_CURVE_HEIGHT, 
                tp.x-(borderAreaWidth/2), tp.y+LINK_CURVE_HEIGHT, 
                tp.x-JOIN_CURVE_WIDTH, tp.y );
            gc.drawPath( path );
            path.dispose();
            gc.drawLine( tp.x-JOIN_CURVE_WIDTH, tp.y, tp.x, tp.y );
         } // end of else
        // The end tabs switch back to a solid 2px stroke. The source tab is 10 wide and 7 tall,
        // centered on sp.y, and is skipped for debugged links.
        if ( getLinkType() != INPROGRESS_LINK ) {  
            StrokeData solidStroke = new StrokeData( 2 );
            solidStroke.restore(gc);
            if ( isDebugged() == false ) {
                gc.fillRectangle( sp.x, sp.y-3, JOIN_CURVE_WIDTH, 7 );
                if ( isSelected() == true ) {
                    // Draw link twice to make it look thicker when selected
                    // Set 1st state to have more gray than black
                    setColor( SELECTED_LINK_SHADOW_COLOR, gc, display );
                    gc.drawLine( sp.x, sp.y+4, sp.x+JOIN_CURVE_WIDTH-1, sp.y+4 );

                    // restore color-1
                    setColor( linkColor, gc, display );
                }
            }

            // Create TreeMapLink arrow head
            drawArrowHead( tp, gc );
            setAntialias(gc, SWT.OFF);
        }
        // Set the gc back to the original state.
        if ( defData != null ) {
            // Puts back the stroke captured at entry; the colors left on the GC are not reset
            // here.
            defData.restore(gc);
        }
    }

    /**
     * Join links end in a filled 10x7 tab like the source tab. Other links get an open arrow: a
     * quadratic curve from (tp.x-10, tp.y-3) bent toward the tip (tp.x, tp.y) and back to
     * (tp.x-10, tp.y+3), plus two straight lines to the tip.
     */
    private void drawArrowHead( final Point tp, final GC gc ) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        // Create TreeMapLink arrow head
        if ( getSourceToSourceLink() == true ) {
            // Join-link arrow head:
            gc.fillRectangle( tp.x, tp.y-3, JOIN_CURVE_WIDTH, 7 );
            if ( isSelected() == true ) {
                // Draw link twice to make it look thicker when selected
                // Set 1st state to have more gray than black
                setColor( SELECTED_LINK_SHADOW_COLOR, gc, display );
                gc.drawLine( tp.x, tp.y+4, tp.x+JOIN_CURVE_WIDTH-1, tp.y+4 );
            }
         } else {
             // Standard arrow head:       -->
             Path arrowHead = new Path( display );
             arrowHead.moveTo( tp.x-JOIN_CURVE_WIDTH, tp.y-3 );
             arrowHead.quadTo( tp.x, tp.y, tp.x-JOIN_CURVE_WIDTH, tp.y+3 );
             gc.drawPath( arrowHead );
             arrowHead.dispose();
             gc.drawLine( tp.x-JOIN_CURVE_WIDTH, tp.y-3, tp.x, tp.y );
             gc.drawLine( tp.x-JOIN_CURVE_WIDTH, tp.y+3, tp.x, tp.y );
             if ( isSelected() == true ) {
                 // Draw link twice to make it look thicker when selected
                 // Set 1st state to have more gray than black
                 setColor( SELECTED_LINK_SHADOW_COLOR, gc, display );
                 gc.drawLine( tp.x-JOIN_CURVE_WIDTH, tp.y+2, tp.x-(JOIN_CURVE_WIDTH-1), tp.y+5 );
                 gc.drawLine( tp.x-(JOIN_CURVE_WIDTH-1), tp.y+5, tp.x-1, tp.y );
             }
         }
    }

    /**
     * Draw the Source-to-Source link using the Bezier cubic curves
     */
    private void drawJoinLink( final GC gc, final int sourceToSourceLinkWidth  ) {
        // Draws a bracket to the right of the source column: a top line at the upper y, two
        // S-curves bulging JOIN_CURVE_WIDTH right that meet at the middle y, and a bottom line.
        // For sp.y=100 and tp.y=20 this gives pt1Y=20, pt3Y=60, pt5Y=100 and
        // iwFactor=(60-20)/4=10.
        Display display = PlatformUI.getWorkbench().getDisplay();
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        int srcStart, srcEnd, pt1Y, pt3Y, pt5Y, iwFactor;

        srcStart = sp.x;
        srcEnd = sp.x+sourceToSourceLinkWidth;
        if ( sp.y > tp.y ) {
            pt1Y = tp.y;
            pt5Y = sp.y;
            pt3Y = tp.y + (sp.y - tp.y)/2;
        } else {
            pt1Y = sp.y;
            pt5Y = tp.y;
            pt3Y = sp.y + (tp.y - sp.y)/2;
        }
        iwFactor = (pt3Y-pt1Y)/4;
        Path path1 = null;
        Path path2 = null;
        // The selected shadow pass offsets the bracket: the top and bottom lines move down 2px,
        // the upper curve ends 2px higher and is moved 2px left, and the lower curve is moved 2px
        // right.
        if ( isSelected() == true ) {
            // Draw source-to-source links twice to make them look thicker when selected
            // Set 1st state to have more gray than black
            int stsW = srcEnd;
            int shadowSrcStart, shadowSrcEnd, shadowPt1Y, shadowPt3Y, shadowPt5Y;

            shadowSrcStart = srcStart + JOIN_CURVE_WIDTH;
            shadowSrcEnd   = stsW - 2;
            shadowPt1Y     = pt1Y + 2;
            shadowPt3Y     = pt3Y - 2;
            shadowPt5Y     = pt5Y + 2;
            
            // Cache the current color
            StrokeData tmpStroke = new StrokeData(gc);
            Color      color     = gc.getForeground();
            Color      bgColor   = gc.getForeground();
            
            StrokeData solidStroke = new StrokeData( 2 );
            solidStroke.restore(gc);
            // Set gray shadow color
            setColor(SELECTED_LINK_SHADOW_COLOR, gc, display );
            // Draw normal link
            gc.drawLine( shadowSrcStart, shadowPt1Y, shadowSrcEnd-1, shadowPt1Y );
            path1 = new Path( display );
            path1.moveTo( shadowSrcEnd, shadowPt1Y );
            path1.cubicTo( shadowSrcEnd+JOIN_CURVE_WIDTH, shadowPt1Y+iwFactor, 
                           shadowSrcEnd,                  shadowPt3Y-iwFactor, 
                           shadowSrcEnd+JOIN_CURVE_WIDTH, shadowPt3Y);
            gc.drawPath( path1 );
            path1.dispose();

            // Draw target link
            int shadowLowerEnd = stsW + 2;
            int shadowLowerPt3Y = pt3Y + 2;
            path2 = new Path( display );
            path2.moveTo( shadowLowerEnd+JOIN_CURVE_WIDTH,   shadowLowerPt3Y);
            path2.cubicTo( shadowLowerEnd,                   shadowLowerPt3Y+iwFactor, 
                           shadowLowerEnd+JOIN_CURVE_WIDTH,  shadowPt5Y-iwFactor, 
                           shadowLowerEnd,                   shadowPt5Y);
            gc.drawPath( path2 );
            path2.dispose();

            gc.drawLine( shadowSrcStart, shadowPt5Y, shadowLowerEnd-1, shadowPt5Y );
            tmpStroke.restore(gc);
            // restore color
            gc.setForeground( color );
            gc.setBackground( bgColor );
         } // end if ( isSelected() == true )
        // Draw normal link
        gc.drawLine( srcStart, pt1Y, srcEnd-1, pt1Y );
        path1 = new Path( display );
        path1.moveTo( srcEnd, pt1Y );
        path1.cubicTo( srcEnd+JOIN_CURVE_WIDTH, pt1Y+iwFactor, srcEnd, pt3Y-iwFactor, 
            srcEnd+JOIN_CURVE_WIDTH, pt3Y);
        gc.drawPath( path1 );
        path1.dispose();
        
        // Draw target link
        path2 = new Path( display );
        path2.moveTo( srcEnd+JOIN_CURVE_WIDTH, pt3Y);
        path2.cubicTo( srcEnd, pt3Y+iwFactor, srcEnd+JOIN_CURVE_WIDTH, pt5Y-iwFactor, 
            srcEnd, pt5Y );
        gc.drawPath( path2 );
        path2.dispose();

        gc.drawLine( srcStart, pt5Y, srcEnd-1, pt5Y );
    }
    
    /**
     * Return the Join Link's Area
     * @param sourceToSourceLinkWidth 
     * @return the path outling the JoinLink area
     *         Also this area could be use to create an actual shape:
     *            Shape shape = (new BasicStroke( 10 )).createStrokedShape( p );
     */
    private Shape getJoinLinkArea( final int sourceToSourceLinkWidth ) {
        // Builds the same bracket geometry as drawJoinLink, as an AWT path for isUnderPoint. Both
        // must change together, or clicks will no longer match what is drawn.
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        int srcStart, srcEnd, pt1Y, pt3Y, pt5Y, iwFactor;
        srcStart = sp.x;
        srcEnd = sp.x+sourceToSourceLinkWidth;
        if ( sp.y > tp.y ) {
            pt1Y = tp.y;
            pt5Y = sp.y;
            pt3Y = tp.y + (sp.y - tp.y)/2;
        } else {
            pt1Y = sp.y;
            pt5Y = tp.y;
            pt3Y = sp.y + (tp.y - sp.y)/2;
        }
        iwFactor = (pt3Y-pt1Y)/4;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(srcStart, pt1Y); // Upper-Left
        gp.lineTo(srcEnd, pt1Y);  // Link to Upper-Right
        gp.curveTo(srcEnd+JOIN_CURVE_WIDTH, pt1Y+iwFactor, srcEnd, pt3Y-iwFactor, 
                srcEnd+JOIN_CURVE_WIDTH, pt3Y);
        gp.curveTo(srcEnd, pt3Y+iwFactor, srcEnd+JOIN_CURVE_WIDTH, pt5Y-iwFactor, 
                srcEnd, pt5Y);  // Close Right side 
        gp.lineTo(srcStart, pt5Y); // Link back to Lower-Left
        return gp;
    }
    
    /**
     * Needs a non-null _copyChildLink. If the child's ends share this link's y values and
     * ignoreChildData is false, it returns just this link's curve. Otherwise it traces an outline:
     * along the parent stub, curve and stub to the target, across to the child's target, back
     * along the child's curve to its source, and back to the parent source.
     */
    private Path getCopyLinkArea( final boolean ignoreChildData ) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        Point cSp = _copyChildLink.getSourcePoint();
        Point cTp = _copyChildLink.getTargetPoint();
        int width = (tp.x - sp.x);
        Path path = null;

        // No child map, just draw a normal map-link
        if ( sp.y == cSp.y && tp.y == cTp.y 
          && ignoreChildData == false ) {
            path = new Path( display );
            path.moveTo( sp.x+JOIN_CURVE_WIDTH, sp.y );
            path.cubicTo( sp.x+(width/2), sp.y-LINK_CURVE_HEIGHT, 
                tp.x-(width/2), tp.y+LINK_CURVE_HEIGHT, 
                tp.x-JOIN_CURVE_WIDTH, tp.y );
            return path;
        } 
        path = new Path( display );
        path.moveTo( sp.x, sp.y );
        path.lineTo( sp.x+JOIN_CURVE_WIDTH, sp.y ); // Right of parent map-link
        path.cubicTo(    sp.x+(width/2), sp.y-LINK_CURVE_HEIGHT,   // parent-cubic-curve
            tp.x-(width/2), tp.y+LINK_CURVE_HEIGHT, 
            tp.x-JOIN_CURVE_WIDTH, tp.y );
        path.lineTo( tp.x, tp.y );  // Rect of parent map-link from Right-Curve to target
        path.lineTo( cTp.x, cTp.y ); // Line back to upper-right of child

        // draw child link from right to left: from cTp to cSp
        path.lineTo( cTp.x-JOIN_CURVE_WIDTH, cTp.y );  // Right of child map-link
        path.cubicTo( cTp.x-(width/2), cTp.y+LINK_CURVE_HEIGHT,   // child-cubic-curve
            cSp.x+(width/2),cSp.y-LINK_CURVE_HEIGHT,
            cSp.x+JOIN_CURVE_WIDTH, cSp.y );
        
        path.lineTo( cSp.x, cSp.y );
        path.lineTo( sp.x, sp.y );
        return path;
    }
    
    /**
     * AWT counterpart of getCopyLinkArea for hit-testing. In the equal-ends case it returns the
     * 10px stroked curve. Otherwise contains() tests the region enclosed by the outline, which
     * GeneralPath treats as implicitly closed.
     */
    private Shape getCopyLinkAreaShape( final boolean ignoreChildData ) {
        Point sp = getSourcePoint();
        Point tp = getTargetPoint();
        Point cSp = _copyChildLink.getSourcePoint();
        Point cTp = _copyChildLink.getTargetPoint();
        int width = (tp.x - sp.x);
        
        // No child map, just draw a normal map-link
        if ( sp.y == cSp.y && tp.y == cTp.y 
          && ignoreChildData == false ) {
            return (new BasicStroke( JOIN_CURVE_WIDTH )).createStrokedShape( createWave(sp,tp) );
        } 
        GeneralPath gp = new GeneralPath();
        gp.moveTo( sp.x, sp.y );
        gp.lineTo( sp.x+JOIN_CURVE_WIDTH, sp.y ); // Right of parent map-link
        gp.curveTo(    sp.x+(width/2), sp.y-LINK_CURVE_HEIGHT,   // parent-cubic-curve
            tp.x-(width/2), tp.y+LINK_CURVE_HEIGHT, 
            tp.x-JOIN_CURVE_WIDTH, tp.y );
        gp.lineTo( tp.x, tp.y );  // Rect of parent map-link from Right-Curve to target
        gp.lineTo( cTp.x, cTp.y ); // Line back to upper-right of child

        // draw child link from right to left: from cTp to cSp
        gp.lineTo( cTp.x-JOIN_CURVE_WIDTH, cTp.y );  // Right of child map-link
        gp.curveTo( cTp.x-(width/2), cTp.y+LINK_CURVE_HEIGHT,   // child-cubic-curve
            cSp.x+(width/2),cSp.y-LINK_CURVE_HEIGHT,
            cSp.x+JOIN_CURVE_WIDTH, cSp.y );
        
        gp.lineTo( cSp.x, cSp.y );
        gp.lineTo( sp.x, sp.y );
        
        return gp;
    }
    
    /**
     * Curve control points sit at the horizontal midpoint of the span. For sp=(0,10) and
     * tp=(200,40) the curve runs from (10,10) via (100,10) and (100,40) to (190,40).
     */
    private static CubicCurve2D.Double createWave( final Point sp, final Point tp ) {
        int width = (tp.x - sp.x);
        return new CubicCurve2D.Double( sp.x+JOIN_CURVE_WIDTH, sp.y,
                sp.x+(width/2), sp.y-LINK_CURVE_HEIGHT,
                tp.x-(width/2), tp.y+LINK_CURVE_HEIGHT,
                tp.x-JOIN_CURVE_WIDTH, tp.y );
    }
    
    /**
     * Fill the area between a copy link and its child link, then draw
     * the child link over the fill.
     */
    public void renderCopyLinkArea( final GC gc, final int borderAreaWidth ) {
        // Returns early when the child link joins the same source and target paths, since there is
        // no region between them; the child's source path is expected to be non-null.
        if ( getFunctionType() == Function.XML && _copyChildLink != null ) {
            if ( _copyChildLink.getSourceTreePath().equals(getSourceTreePath())
                && _copyChildLink.getTargetTreePath() != null
                && _copyChildLink.getTargetTreePath().equals(getTargetTreePath()) ) {
                return;
            }

            Display display = PlatformUI.getWorkbench().getDisplay();
            Point tp = getTargetPoint();
            tp.x = borderAreaWidth;

            Point eSp = _copyChildLink.getSourcePoint();
            Point eTp = _copyChildLink.getTargetPoint();
            // The child's target x is moved to the border width so it lines up with the parent's
            // drawn target.
            eTp.x = tp.x;
            setColor( COPY_LINK_FILL_COLOR, gc, display );
            
            // Passing true always gives the enclosed outline, never the bare curve, so the fill
            // covers the whole region between the two links.
            Path path = getCopyLinkArea(true);
            setAntialias(gc, SWT.ON);
            gc.fillPath( path );
            path.dispose();
            
            // Draw the TreeMapLink line over the light fill:            
            StrokeData defStroke = new StrokeData( gc );
            StrokeData stroke  = new StrokeData( 2 );
            
            // The child link is drawn 2px solid, or 1px dashed 18 on 6 off when both constraint
            // and function types are set.
            if ( getConstraintType() != MapLink.TYPE_NONE  
                    && getFunctionType() != MapLink.TYPE_NONE  ) {
                    float[] dash = new float[] {18,6,};
                    stroke = new StrokeData( 1, SWT.CAP_FLAT, SWT.JOIN_ROUND, new int[] {18,6,}, SWT.LINE_CUSTOM );
            }
            stroke.restore(gc);
            
            setColor( COPY_LINK_COLOR, gc, display );
            
            // Draw "copy" source-link
            gc.drawLine( eSp.x, eSp.y, eSp.x+JOIN_CURVE_WIDTH, eSp.y );
            Path path2 = new Path( display );
            path2.moveTo( eSp.x+JOIN_CURVE_WIDTH, eSp.y );
            path2.cubicTo( eSp.x+(borderAreaWidth/2), eSp.y-LINK_CURVE_HEIGHT, 
                eTp.x-(borderAreaWidth/2),eTp.y+LINK_CURVE_HEIGHT, 
                eTp.x-JOIN_CURVE_WIDTH, eTp.y );
            gc.drawPath( path2 );
            path2.dispose();

            gc.drawLine( eTp.x-JOIN_CURVE_WIDTH, eTp.y, eTp.x, eTp.y );
            
            // Restore the default setting:
            defStroke.restore(gc);
            setAntialias(gc, SWT.OFF);
        }
    }

    /**
     * SWT's setAntialias can throw when advanced graphics are unavailable; the error is logged and
     * drawing continues without antialiasing.
     */
    private void setAntialias( final GC gc, final int value ) {
        try {
            gc.setAntialias( value );
        } catch ( Throwable e ) {
            MapperPlugin.logError( e );
        }
    }
    
    /**
     * Sets both foreground and background so that line and fill calls share one color; the Color
     * is disposed right after being set.
     */
    public static void setColor( final RGB rgb, final GC gc, final Display display ) {
        Color color = new Color( display, rgb );
        gc.setForeground( color );
        gc.setBackground( color );
        color.dispose();
    }

    /**
     * Holds the five GC line attributes; it is used both to snapshot a GC's stroke and to apply a
     * new stroke through restore.
     */
    private class StrokeData {
        private int lineCap;
        private int lineJoin;
        private int lineStyle;
        private int lineWidth;
        private int[] lineDash;
        
        /**
         * A solid stroke of the given width with square caps, miter joins and no dash.
         */
        StrokeData( int lineWidth ) {
            this( lineWidth, SWT.CAP_SQUARE, SWT.JOIN_MITER, null, SWT.LINE_SOLID );
        }
        
        StrokeData( int lineWidth, int lineCap, int lineJoin, int[] lineDash,
            int lineStyle ) {
            this.lineCap   = lineCap;
            this.lineDash  = lineDash;
            this.lineJoin  = lineJoin;
            this.lineStyle = lineStyle;
            this.lineWidth = lineWidth;
        }

        StrokeData(GC gc) {
            this(gc.getLineWidth(), gc.getLineCap(), gc.getLineJoin(), gc
                .getLineDash(), gc.getLineStyle());
        }

        /**
         * Style is set after dash because SWT's setLineDash also changes the line style; setting
         * it last leaves the stored style in effect.
         */
        public void restore(GC gc) {
            gc.setLineCap(lineCap);
            gc.setLineDash(lineDash);
            gc.setLineJoin(lineJoin);
            gc.setLineStyle(lineStyle);
            gc.setLineWidth(lineWidth);
        }
    }
}
