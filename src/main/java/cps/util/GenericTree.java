/*
 * Provides a generic ordered tree node that subclasses extend with their own type as T, so that
 * links, lookups and restructuring return the concrete subclass through self(). Each node holds a
 * parent link and an ordered child list. addChild and delChild keep both sides of a link
 * consistent, detaching a node from its old parent before attaching it elsewhere. Navigation such
 * as siblings, leaves, level, depth and distance walks these links recursively, while traverse,
 * truncate and transpose visit whole subtrees depth first.
 */
package cps.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class GenericTree<T extends GenericTree<T>> implements Cloneable {
    /**
     * Shared across all subclasses to give each new node a default ID: the first node gets "#0",
     * the next "#1", and so on.
     */
    private static int count;

    private String nodeID = "#"+count++;
    protected T parent;
    protected List<T> children = new ArrayList<>();
    protected Object userObject;

    /**
     * Subclasses return this typed as T; the base class needs it wherever it passes or returns the
     * current node as T.
     */
    protected abstract T self();

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String id) {
        nodeID = id;
    }

    public Text getText() {
        return new Text(nodeID);
    }

    // Clone this node together with copies of its children; the copy has no parent.
    @Override
    public T clone() {
        return clone(false, true);
    }

    // Copy this node without its parent; children are copied too if recursive.
    public T clone(boolean deep, boolean recursive) {
        T copy = null;
        try {
            // Object.clone copies fields shallowly, so the copy keeps this node's nodeID and
            // userObject and, until reset below, shares its parent and child list.
            copy = (T) super.clone();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        // Both links are reset before children are added, so the copy can never edit this node's
        // child list or appear under its parent.
        copy.parent = null;
        copy.children = new ArrayList<>();
        if (recursive) {
            for (T child: children) {
                copy.addChild(child.clone(deep, true));
            }
        }
        return copy;
    }

    public T getParent() {
        return parent;
    }

    public void setParent(T p) {
        parent = p;
    }

    public List<T> getChildren() {
        return children;
    }

    public T getRoot() {
        return parent == null ? self() : parent.getRoot();
    }

    public int getChildCount() {
        return children.size();
    }

    public T getChildAt(int i) {
        return children.get(i);
    }

    public T getFirstChild() {
        return children.size()>0 ? children.get(0) : null;
    }

    public T getLastChild() {
        return children.size()>0 ? children.get(children.size()-1) : null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public T getNextSibling() {
        if (parent == null) return null;
        // Position of this node among its parent's children; when it is the last child the result
        // is null.
        int idx = parent.children.indexOf(this);
        return idx+1 == parent.getChildCount() ? null : parent.getChildAt(idx+1);
    }

    public T getPreviousSibling() {
        if (parent == null) return null;
        int idx = parent.children.indexOf(this);
        return idx == 0 ? null : parent.getChildAt(idx-1);
    }

    /**
     * With no next sibling, the search climbs to the parent and continues from the parent's next
     * sibling; a sibling with children yields its leftmost leaf, and the walk returns null after
     * the tree's last leaf.
     */
    public T getNextLeaf() {
        T leaf = getNextSibling();
        if (leaf == null) {
            T parent = getParent();
            return parent != null ? parent.getNextLeaf() : null;
        }
        return leaf.isLeaf() ? leaf : leaf.getFirstLeaf();
    }

    public T getFirstLeaf() {
        // For a non-leaf the child list is non-empty, so getFirstChild is never null here.
        return isLeaf() ? self() : getFirstChild().getFirstLeaf();
    }

    public T getLastLeaf() {
        return isLeaf() ? self() : getLastChild().getLastLeaf();
    }

    /**
     * Walks up other's parent chain, so only strict ancestors count and a node is not its own
     * ancestor.
     */
    public boolean isAncestorOf(T other) {
        return other.parent != null
            && (other.parent == this || isAncestorOf(other.parent));
    }

    public boolean isNodeAncestor(T other) {
        return other.isAncestorOf(self());
    }

    public int indexOf(T child) {
        return children.indexOf(child);
    }

    /**
     * Collects this node's strict ancestors, returning early if other is one of them, then climbs
     * from other until it meets this node or a collected ancestor. Example: for siblings b and c
     * under a, b's list is [a] and c's parent a is found in it. The result is null if the nodes
     * are in different trees.
     */
    public T getSharedAncestor(T other) {
        if (this == other)
            return self();
        List<T> parents = new ArrayList<>();
        for (T p=getParent(); p!=null; p=p.getParent()) {
            if (p == other) return p;
            parents.add(p);
        }
        for (T p=other.getParent(); p!=null; p=p.getParent()) {
            if (p == this || parents.contains(p)) return p;
        }
        return null;
    }

    /**
     * A leaf counts as 1 and an inner node sums its children, e.g. a root with one leaf child and
     * one child holding two leaves gives 1 + 2 = 3.
     */
    public int getLeafCount() {
        int n = 0;
        for (T child: children)
            n += child.getLeafCount();
        return (n == 0 ? 1 : n);
    }

    public int getLevel() {
        return parent == null ? 0 : parent.getLevel()+1;
    }

    public int getDepth() {
        int depth = 0;
        for (T child: children)
            depth = Math.max(depth, child.getDepth()+1);
        return depth;
    }

    // Number of edges between this node and other, or -1 if they are not in the same tree.
    public int getDistance(T other) {
        if (this == other) return 0;
        int level1 = getLevel();
        int level2 = other.getLevel();
        T t1 = self();
        T t2 = other;
        int level = level1;
        if (level1 >= level2) {
          while (t1 != null && t1 != t2 && !t1.isAncestorOf(t2)) {
              level--;
              t1 = t1.parent;
          }
        }
        else {
          level = level2;
          while (t2 != null && t2 != t1 && !t2.isAncestorOf(t1)) {
              level--;
              t2 = t2.parent;
          }
        }
        if (t1 == null || t2 == null) {
            return -1;
        }
        return level1-level + level2-level;
    }

    public void addChild(T child) {
        // Detaching first matters when child is already under this node: the end index is read
        // after its removal, so the child moves to the last position.
        if (child.parent != null)
            child.parent.delChild(child);
        addChild(children.size(), child);
    }

    /**
     * idx counts positions after child has been detached, so moving a child within the same parent
     * shifts the later positions down by one.
     */
    public void addChild(int idx, T child) {
        if (child.parent != null)
            child.parent.delChild(child);
        child.parent = self();
        children.add(idx, child);
    }

    public void delChild(T child) {
        // A node that is not a child of this one is left untouched, parent link included.
        if (this != child.parent) return;
        children.remove(child);
        child.parent = null;
    }

    public void delChild(int idx) {
        T child = children.remove(idx);
        child.parent = null;
    }

    public void delChild() {
        for (T child: children)
            child.parent = null;
        children.clear();
    }

    /**
     * Preorder search in child order; if IDs repeat (a clone keeps its source's ID), the first
     * match is returned.
     */
    public T findByNodeID(String id) {
        if (nodeID.equals(id)) return self();
        for (T child: children) {
            T found = child.findByNodeID(id);
            if (found != null) return found;
        }
        return null;
    }

    public void traverse(Consumer<T> func) {
        traverse(null, func, null);
    }

    public void traverse(Predicate<T> func) {
        traverse(func, null, null);
    }

    public void traverse(Predicate<T> pred, Consumer<T> pre, Consumer<T> post) {
        // A node rejected by pred gets no callbacks and its whole subtree is skipped; otherwise
        // pre runs before the children and post after them.
        if (pred != null && !pred.test(self())) return;
        if (pre != null) pre.accept(self());
        for (T child : children)
            child.traverse(pred, pre, post);
        if (post != null) post.accept(self());
    }

    public boolean truncate(Predicate<T> pred) {
        // Goes from the last index down so that delChild(i) does not shift the indices still to be
        // visited. A child is removed when pred holds for it after its own subtree has been
        // pruned. The result only tells the caller whether to remove this node, so the starting
        // node itself is never removed here.
        for (int i=children.size()-1; i>=0; i--)
            if (children.get(i).truncate(pred))
                delChild(i);
        return pred.test(self());
    }

    // Build a tree of another node type by mapping each node with func.
    public<U extends GenericTree<U>>
         U transpose(Function<T, U> func) {
        // func builds one new node per node, and addChild links the mapped children under it in
        // the same order.
        U node = func.apply(self());
        for (var child : children)
            node.addChild(child.transpose(func));
        return node;
    }

    public void setUserObject(Object obj) {
        userObject = obj;
    }
    public Object getUserObject() {
        return userObject;
    }

}
