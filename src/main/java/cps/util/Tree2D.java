/*
 * Turns a tree of nodes that carry a position, a width and text into a spreadsheet sheet. Each
 * sheet builder first runs a Layouter, which counts levels, gives nodes and levels their widths
 * and then sets each node's column. That column comes either from the node's height, scaled onto
 * the span between topCol and the leaf column, or from fixed per-level start columns. A consumer
 * then walks the tree and writes cells: CellCreater draws a two-row diagram with connecting
 * borders, and TableCreater draws a boxed table with merged cells. Both consumers read rows stored
 * by earlier calls, so children must be visited before their parent.
 */
package cps.util;

import cps.ss.SSCell;
import cps.ss.SSSheet;

import java.util.function.Consumer;

public interface Tree2D
{
    int getX();
    void setX(int x);
    int getY();
    void setY(int y);
    int getW();
    void setW(int w);
    int getH();
    void setH(int h);
    int getDefaultWidth();
    void setDefaultWidth(int defaultWidth);

    double height();

    boolean allowOverlappedLayout();

    String getBgColor();
    void setBgColor(String bgColor);


    static <T extends GenericTree<T> & Tree2D> SSSheet createSheet(T tree, String name)
    {
        Layouter<T> layouter = new Layouter<>();
        // Makes setWidth overwrite every node's W with its computed default width, even a negative
        // preset W.
        layouter.ignoreW = true;
        layouter.go(tree);

        SSSheet sheet = new SSSheet(name);
        // With a column width of 1, a node's W is the number of narrow columns its cells are
        // merged across.
        sheet.setDefaultColWidth(1);
        CellCreater<T> creater = new CellCreater<>(sheet);
        tree.traverse(null, null, creater);
        return sheet;
    }

    static <T extends GenericTree<T> & Tree2D> SSSheet createTableSheet(T tree, String name)
    {
        return createTableSheet(tree, name, 0);
    }

    static <T extends GenericTree<T> & Tree2D> SSSheet createTableSheet(T tree, String name, int maxCol)
    {
        Layouter<T> layouter = new Layouter<>();
        layouter.ignoreW = true;
        layouter.go(tree);
        SSSheet sheet = new SSSheet(name);
        TableCreater<T> creater = new TableCreater<>(sheet, tree);
        // Zero or a negative value keeps the constructor's default, which is the tree depth minus
        // one.
        if( maxCol > 0 )
          creater.setMaxCol(maxCol);
        tree.traverse(null, null, creater);
        return sheet;
    }

abstract class LayoutHelper<T extends GenericTree<T> & Tree2D>
{
/**
 * Total width in columns that the layout aims to fill; the leaf width, the branch width and the
 * leaf column are all derived from it.
 */
public int preferredWidth;

public LayoutHelper(int width)
{
  preferredWidth = width;
}

public abstract int nodeWidth(T node, int maxWidth);

@Override
public String toString()
{
  return "LayoutHelper preferredWidth="+preferredWidth;
}

}

class DefaultLayoutHelper<T extends GenericTree<T> & Tree2D> extends LayoutHelper<T>
{
private DefaultLayoutHelper()
{
  super(192);
}

@Override
public int nodeWidth(T node, int maxWidth)
{
  Text text = node.getText();
  if( text == null )
    return 0;
  text.beginningOfBuffer();
  int pos = 0;
  int width = 0;
  while( !text.eobp() )
  {
    boolean eolFound = text.searchForward("\n", true);
    int nchars = text.point() - (eolFound ? 1 : 0) - pos;
    if( width < nchars )
        width = nchars;
    pos = text.point();
  }
  return width < maxWidth ? width : maxWidth;
}
}


class Layouter<T extends GenericTree<T> & Tree2D>
{
/**
 * Fraction of preferredWidth given to a leaf; branches get 70% of the leaf width.
 */
public static double leafRatio = 0.5;
private final LayoutHelper<T> helper;
private final int topCol;
private final int hgap;
private int leafNodeWidth;
private int branchNodeWidth;
private int leafCol;
private double topHeight;
private double heightFactor;
private boolean ignoreW;
private int[] levelWidth;
private int[] levelDefaultWidth;

public Layouter()
{
  this(new DefaultLayoutHelper<T>());
}

public Layouter(LayoutHelper<T> helper)
{
  this.helper = helper;
  // With the default preferredWidth of 192, leaf width is 96 and branch width is 67. topCol and
  // hgap are 2, since 67 is under 128, and leafCol = 192-96-2 = 94.
  leafNodeWidth = (int)(helper.preferredWidth * leafRatio);
  branchNodeWidth = (int)(leafNodeWidth * 0.7);
  topCol = (branchNodeWidth >= 128 ? branchNodeWidth/64 : 2);
  hgap = topCol;
  leafCol = helper.preferredWidth - leafNodeWidth - topCol;
  System.err.printf("Layouter (branch=%d, leaf=%d, leafCol=%d\n",branchNodeWidth,leafNodeWidth,leafCol);
}

/**
 * A zero-height leaf counts one level and a leaf with non-zero height counts two, because the last
 * level is kept for zero-height leaves.
 */
private int getLevels(T node)
{
  if( node.isLeaf() )
    return (node.height() == 0 ? 1 : 2);
  int dmax = 0;
  for(int i=0; i<node.getChildCount();i++)
  {
    int d = getLevels(node.getChildAt(i));
    if( dmax < d )
      dmax = d;
  }
  return dmax+1;
}

private void setWidth(T node, int level)
{
  // A negative default width is kept as given. Otherwise zero-height leaves get leafNodeWidth, and
  // other nodes get their text width capped at branchNodeWidth.
  if( node.getDefaultWidth() >= 0 )
  {
    if( node.isLeaf() && node.height() == 0 )
      node.setDefaultWidth(leafNodeWidth);
    else
    {
      node.setDefaultWidth(helper.nodeWidth(node, branchNodeWidth));
      if( node.getDefaultWidth() > branchNodeWidth )
        node.setDefaultWidth(branchNodeWidth);
    }
  }

  // A negative W is kept unless ignoreW is set, and its magnitude still counts as the node's width
  // below.
  if( ignoreW || node.getW() >= 0 )
    node.setW(node.getDefaultWidth());

  // Zero-height leaves all share the last level whatever their depth, so that level's width is the
  // widest such leaf.
  int lvl = (node.isLeaf() && node.height() == 0 ? levelWidth.length-1 : level);
  if( levelDefaultWidth[lvl] < node.getDefaultWidth() )
      levelDefaultWidth[lvl] = node.getDefaultWidth();
  int width = (node.getW() >= 0 ? node.getW() : -node.getW());
  if( levelWidth[lvl] < width )
      levelWidth[lvl] = width;
  for(int i=0;i<node.getChildCount();i++)
    setWidth(node.getChildAt(i), level+1);
}

private void postProc(T node)
{
  // Places the node at x = leafCol - h*heightFactor, so taller nodes sit further left. It then
  // pulls the node left so its right edge plus hgap stays clear of its leftmost child, or of
  // leafCol for a leaf.
  double h = node.height();
  int width = (node.getW() >= 0 ? node.getW() : -node.getW());
  if( node.isLeaf() )
  {
    if( h == 0 )
       node.setX(leafCol);
    else
    {
      node.setX(leafCol - (int)(h*heightFactor));
      if( node.getX() + width + hgap > leafCol )
        node.setX(leafCol - hgap - width);
    }
  }
  else
  {
    int minCol = leafCol;
    for(int i=0;i<node.getChildCount();i++)
    {
      T child = node.getChildAt(i);
      if( child.getX() < minCol )
          minCol = child.getX();
    }
    node.setX(leafCol - (int)(h*heightFactor));
    if( node.getX() + width + hgap > minCol )
        node.setX(minCol - hgap - width);
  }
}

/**
 * Must run before any sheet consumer, which reads the X values set here; returns the leaf column
 * and the leaf width.
 */
public int[] go(T node)
{
  System.err.printf("Layouter.go (%s height %s full %d leaf %d branch %d)\n",
          node.getNodeID(), node.height(),
          helper.preferredWidth, leafNodeWidth, branchNodeWidth);
  int nLevels = getLevels(node);
  levelWidth = new int[nLevels];
  levelDefaultWidth = new int[nLevels];
  return node.allowOverlappedLayout() ? doOverlappingLayout(node) : doNonOverlappingLayout(node);
}

private int[] doOverlappingLayout(T node)
{
  setWidth(node, 0);
  topHeight = node.height();
  // Chosen so that the top node, at full height, lands at topCol: leafCol - topHeight*factor =
  // topCol.
  heightFactor = (leafCol - (double)topCol)/topHeight;
  node.traverse(null, null, g -> postProc(g));
  if( node.getX() < topCol )
  {
    // shift the leaf column right and relax the height factor until the top node fits
    double prevHeightFactor = heightFactor;
    leafCol += (topCol - node.getX());
    heightFactor = (leafCol-(double)topCol)/topHeight;
    while( node.getX() < topCol )
    {
      // Each pass re-places the tree with the current factor and then moves the factor halfway
      // back to its previous value. The loop stops once the top node is at column 1 or more and
      // the factor exceeds the old one by at most 1.
      if( node.getX() < 1 || heightFactor - prevHeightFactor > 1.0 )
      {
        node.traverse(null, null, g -> postProc(g));
        System.out.printf("leafCol %d heightFactor %4.3f top %d\n", leafCol, heightFactor, node.getX());
        heightFactor = (heightFactor+prevHeightFactor)/2;
      }
      else
        break;
    }
  }
  System.out.printf("leafCol %d heightFactor %4.3f top %d\n", leafCol, heightFactor, node.getX());
  System.out.printf("total width = %d\n", helper.preferredWidth);
  return new int[] {leafCol,leafNodeWidth};
}

private  int[] doNonOverlappingLayout(T node)
{
  int nLevels = levelWidth.length;
  int totalWidth = helper.preferredWidth;
  // Solves preferredWidth = 2*topCol + hgap*(n+1) + lw*(0.7*(n-1)+1), with n-1 branch levels at
  // 0.7 of lw. For 192, topCol 2, hgap 2 and 3 levels, lw = 180/2.4 = 75 and branches get 52.
  double lw = (totalWidth - 2*topCol - hgap * (nLevels+1))/(0.7*nLevels + 0.3);
  leafNodeWidth = (int)lw;
  branchNodeWidth = (int)(lw * 0.7);
  setWidth(node, 0);

  // Width actually used: 2*topCol, plus each level's width, plus hgap between adjacent levels.
  totalWidth = 2*topCol - hgap;
  for(int w : levelWidth )
    totalWidth += (hgap+w);
  if( totalWidth < helper.preferredWidth )
  {
    // Spare columns are split evenly by integer division, so up to nLevels-1 of them stay unused.
    int inc =  (helper.preferredWidth - totalWidth)/nLevels;
    for( int i=0; i< nLevels; i++)
      levelWidth[i] += inc;
    totalWidth += inc*nLevels;
    node.traverse((T tr) ->
    {
      // Only nodes with a non-negative W whose default width exceeds it are widened to their
      // level's width.
      if( tr.getW() >= 0 )
      {
        int level = (tr.height() == 0 ? levelWidth.length-1 : tr.getLevel());
        if( tr.getDefaultWidth() > tr.getW() )
            tr.setW(levelWidth[level]);
      }
    });
  }

  // Turns level widths into start columns, working back from the last level. With topCol 2, hgap 2
  // and widths 10, 20, 30, the total is 68 and the starts are 2, 14 and 36, so level 0 begins at
  // topCol.
  int offset = totalWidth - topCol + hgap;
  for(int i=levelWidth.length-1;i>=0;i--)
  {
    offset -= (levelWidth[i] + hgap);
    levelWidth[i] = offset;
  }

  node.traverse((T tr) ->
  {
    double height = tr.height();
    // Zero-height nodes go to the last level's column, and all others to their own level's column.
    if(height == 0 )
       tr.setX(levelWidth[nLevels-1]);
    else
       tr.setX(levelWidth[tr.getLevel()]);
  } );

  return new int[] {levelWidth[nLevels-1],leafNodeWidth};
}

} /* end Layouter */

/**
 * Writes each node as two stacked rows: the first line of its text above and the rest below.
 * Leaves take fresh rows in visit order, while a branch is centred on its children's rows and
 * joined by a border to its parent.
 */
class CellCreater<T extends GenericTree<T> & Tree2D> implements Consumer<T>
{
private static Text empty = new Text();
SSSheet sheet;
/**
 * Next free row; it advances by two for each leaf.
 */
int row = 0;

CellCreater(SSSheet sheet)
{
  this.sheet = sheet;
}

@Override
public void accept(T tree)
{
  Text val = tree.getText();

  val.beginningOfBuffer();
  val.endOfLine();
  Text[] values = null;
  // With no newline, the whole text goes in the upper cell. Otherwise the text is split around the
  // newline, which is left out of both parts.
  if( val.eobp() )
  {
    values = new Text[1];
    values[0] = val;
  }
  else
  {
    values = new Text[2];
    values[0] = val.subText(val.pointMin(),val.point());
    values[1] = val.subText(val.point()+1,val.pointMax());
  }
  int nValues = values.length;

  String bg = tree.getBgColor();
  if( bg == null )
    bg = "";
  SSCell cell1 = new SSCell(nValues < 1 ? empty : values[0], "|1101|"+bg);
  SSCell cell2 = new SSCell(nValues < 2 ? empty : values[1], "|0111|"+bg);

  int parentCol = -1;
  T parent = tree.getParent();
  // Connectors end at the column just right of the parent's start, where the parent draws its
  // vertical border.
  if( parent != null )
    parentCol = parent.getX()+1;


  int thisRow = row;
  int col = tree.getX();
  if( col < 0 )
    System.err.println("negative col: "+col);
  int width  = tree.getW();
  if( tree.isLeaf() )
  {
    tree.setY(row);
    sheet.putCell(cell1, row++, col);
    sheet.putCell(cell2, row++, col);
    // Fills still-unused cells to the left of the leaf, in both of its rows, with the shared empty
    // text.
    for(int i=col-1; i>=0;i--)
    {
       if( sheet.getCell(row-2,i) == null )
          sheet.putCell(empty,row-2,i);
       if( sheet.getCell(row-1,i) == null )
          sheet.putCell(empty,row-1,i);
    }
    if( tree.height() == 0 )
    {
      // A zero-height leaf sets the width of its own column instead of merging cells.
      sheet.setColWidth(tree.getX(), width);
    }
    else
    {
      // Other leaves span W columns: the cells to the right are filled and merged in both rows.
      for(int i=1;i<width;i++)
        sheet.putCell(new SSCell(empty,"|1001|"+bg), thisRow, col+i);
      sheet.mergeCells(thisRow,thisRow,col,col+width-1);
      for(int i=1;i<tree.getW();i++)
        sheet.putCell(new SSCell(empty,"|0011|"+bg), thisRow+1, col+i);
      sheet.mergeCells(thisRow+1,thisRow+1,col,col+width-1);
    }
  }
  else
  {
    int nChildren = tree.getChildCount();
    T firstChild = tree.getChildAt(0);
    T lastChild = tree.getChildAt(nChildren-1);
    int firstRow = firstChild.getY();
    int lastRow = lastChild.getY();
    // Centred between the first and last child's rows, so rows 0 and 6 give row 3; both children
    // must already have their Y set.
    thisRow = (firstRow + lastRow)/2;
    tree.setY(thisRow);
    sheet.putCell(cell1, thisRow, col);
    for(int i=1; i<width;i++)
       sheet.putCell(new SSCell(empty,"|1001|"+bg), thisRow, col+i);
    sheet.mergeCells(thisRow,thisRow,col,col+width-1);
    sheet.putCell(cell2, thisRow+1, col);
    for(int i=1; i<width;i++)
       sheet.putCell(new SSCell(empty,"|0011|"+bg), thisRow+1, col+i);
    sheet.mergeCells(thisRow+1,thisRow+1,col,col+width-1);
    // The vertical border in the column after this node joins the rows of its children.
    sheet.drawBorder(firstRow+1,lastRow,col+1,col+1,1);
  }
  if( parentCol >= 0 )
     sheet.drawBorder(thisRow, thisRow, col-1, parentCol,1);
}

} /* end CellCreater */

/**
 * Lays the tree out as a table in which each leaf takes one row and zero-height leaves line up in
 * maxCol. Each branch is merged down over the rows its subtree used and then boxed. X and Y are
 * overwritten with the table column and row, which the parent's call reads back.
 */
class TableCreater<T extends GenericTree<T> & Tree2D> implements Consumer<T>
{
protected SSSheet sheet;
protected int row;
protected int maxCol;

public TableCreater(SSSheet sheet, T top)
{
  row = 0;
  this.sheet = sheet;
  // The width of 50 is set on this default column, before any later setMaxCol.
  maxCol = top.getDepth()-1;
  sheet.setColWidth(maxCol, 50);
}

public void setMaxCol(int maxCol)
{
  this.maxCol = maxCol;
}

@Override
public void accept(T tree)
{
  Text label = tree.getText();
  String bg = tree.getBgColor();
  String styleSpec = bg == null ? "|1111|white" : "|1111|"+bg;
  SSCell cell = new SSCell(label,styleSpec);
  int x;
  int y;
  int w;
  int h;
  if( tree.isLeaf() )
  {
    x = (tree.height() == 0 ? maxCol : tree.getLevel()-1);
    y = row++;
    sheet.putCell(cell, y, x);
    h = 1;
    w = tree.getW();
  }
  else
  {
    T parent = tree.getParent();
    T firstChild = tree.getFirstChild();
    x = tree.getLevel()-1;
    // The branch spans from its first child's row to the last row used so far, so h counts every
    // leaf row beneath it.
    y = firstChild.getY();
    // The root gets no cell of its own; it only draws the outer box below.
    if( parent != null )
      sheet.putCell(cell,y,x);
    w = tree.getW();
    h = row-y;
    for(int i=0;i< tree.getChildCount();i++)
    {
      T child = tree.getChildAt(i);
      // A child more than one column to the right leaves a gap in its row. The gap is bordered,
      // and merged when it covers two or more cells.
      if( child.getX() > x+1 )
      {
        if( child.getX() > x+2 )
          sheet.mergeCells(child.getY(),child.getY(),x+1,child.getX()-1);
        sheet.drawBorder(child.getY(),child.getY(),x+1,child.getX()-1,1);
        sheet.drawBorder(child.getY(),child.getY(),child.getX()-1,x+1,1);
      }
    }
    if( parent == null )
      sheet.drawBox(0,0,row-1,maxCol,1);
    if( h > 1 )
        sheet.mergeCells(y,y+h-1,x,x);
    sheet.drawBox(y,x,y+h-1,x,1);
  }
  // The column widens to fit the widest node placed in it.
  if( sheet.getColWidth(x) < w )
    sheet.setColWidth(x, w);
  tree.setY(y);
  tree.setX(x);
}

}


}
