/*
 * Shows remote unit servers as a Swing tree and runs file operations on their partitions through
 * `PartitionUtil`. The tree has four levels. Under the root (`remoteNode`) sit unit nodes holding
 * a `NodeInfo`. Under each unit sit partition nodes holding an `Integer`, and under those sit file
 * or folder nodes holding a `FileInfo`. Each file operation brackets its remote call with
 * `preventChange(true)` and `preventChange(false)`, then reloads the affected subtree, calls
 * `refreshOther` and resets the clipboard. A timer polls every unit's status in background
 * threads. `refresh` rebuilds the whole tree from a map of units to partitions and restores the
 * earlier selection by host, port, partition and path.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.CanceledException;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.parallel.FileInfo;
import com.brirotec.parallel.PartitionUtil;
import com.brirotec.parallel.UnitClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Abstract base: subclasses supply the four hooks `refreshOther`, `refreshAll`, `preventChange`
 * and `broadCast`, which every mutating operation here calls around or after its remote work.
 */
public abstract class NodeTree extends StoreTree {
    private static final long serialVersionUID = 1L;

    /**
     * Always the tree root, assigned in the constructor; its direct children are the unit nodes,
     * and most lookups and loops in this class start from it.
     */
    StoreTreeNode remoteNode;

    /**
     * Snapshot of the selection taken by `storeLastNode` before `refresh` discards every node; it
     * is kept as host and port, node type and user object so `locateLastNode` can find the
     * matching node in the rebuilt tree.
     */
    private NodeInfo lastUnit;
    private byte lastType;
    private Object lastData;

    public NodeTree() {
        // The root is built with `TYPE_NODE`, the same type as unit nodes, so upward walks that
        // stop at the first `TYPE_NODE` find the unit before reaching the root.
        super(new StoreTreeNode(StoreConst.TITLE_NODE, StoreTreeNode.TYPE_NODE));
        remoteNode = root;

        // First status poll runs one second after construction and then every three seconds on the
        // `Timer` thread, not the Swing event thread; `refreshAllStatus` is synchronized, so a
        // poll cannot overlap `refresh`, `refreshNodes` or `addUnitNode` on the same tree.
        TimerTask tt = new TimerTask() {
            public void run() {
                refreshAllStatus(remoteNode);
            }
        };
        Timer timer = new Timer();
        timer.schedule(tt, 1000, 3000);
    }

    /**
     * Walks up from the parent, not from `node` itself, until it meets a `TYPE_NODE` ancestor, and
     * returns that unit's `NodeInfo`; callers pass partition or file nodes, for which this is the
     * unit they belong to.
     */
    private NodeInfo getNodeInfo(StoreTreeNode node) {
        StoreTreeNode pNode = (StoreTreeNode)node.getParent();
        while(pNode.getType()!=StoreTreeNode.TYPE_NODE) {
            pNode = (StoreTreeNode)pNode.getParent();
        }

        return (NodeInfo)pNode.getUserObject();
    }

    /**
     * Lazily fills a partition or folder node with its remote children. It does nothing once the
     * node is marked loaded, and `refreshNode` clears that flag to force a reload. Existing
     * children are removed first, so a reload never duplicates entries. A partition node is listed
     * with a null path, which gives the top level of that partition. A folder node is listed with
     * its own partition number and file name.
     */
    public void loadSubNode(StoreTreeNode pNode) {
        if(pNode.isLoaded()) return;

        NodeInfo ni = getNodeInfo(pNode);
        pNode.removeAllChildren();

        List<FileInfo> children;
        if(pNode.getType()==StoreTreeNode.TYPE_PART) {
            int part = ((Integer)pNode.getUserObject()).intValue();
            children = PartitionUtil.listChildren(ni.getHost(), ni.getPort(), part, null);
        } else {
            FileInfo pFI = (FileInfo)pNode.getUserObject();
            children = PartitionUtil.listChildren(ni.getHost(), ni.getPort(), pFI.getPartition(), pFI.getFileName());
        }

        for (FileInfo fi : children) {
            addFileNode(pNode, fi);
        }

        pNode.setLoaded(true);
    }
    
    /**
     * Re-reads connection state, task list and parameters for each unit, one after another; file
     * children are not touched and no tree-model event is fired.
     */
    public synchronized void refreshNodes() {
        int count = remoteNode.getChildCount();
        if(count==0) return;

        for(int i=0;i<count;i++) {
            StoreTreeNode node = (StoreTreeNode)remoteNode.getChildAt(i);
            refreshUnitNode(node);
        }
    }
    /**
     * Source of the localized texts shown in the confirmation and warning dialogs below.
     */
    private MessageManager mm = IdeDfxMessage.get();
    /**
     * Creates a uniquely named folder on the server. A plain file target is replaced by its parent
     * folder. The name is chosen by adding a counter suffix until it clashes with no existing
     * child folder and no string child. For example, if `TITLE_NEW_FOLDER` and `TITLE_NEW_FOLDER +
     * "(1)"` are both taken, the first test fails, index 1 fails, and the result is
     * `TITLE_NEW_FOLDER + "(2)"`.
     */
    public void newFolder(StoreTreeNode node) {
        if(node.getUserObject() instanceof FileInfo) {
            FileInfo fi = (FileInfo)node.getUserObject();
            if (!fi.isDir()) {
                node = (StoreTreeNode)node.getParent();
            }
        }
        HashSet<String> childNames = new HashSet<String>();
        int count = node.getChildCount();
        for(int i=0;i<count;i++) {
            StoreTreeNode childNode = (StoreTreeNode)node.getChildAt(i);
            Object data = childNode.getUserObject();
            if(data instanceof FileInfo) {
                FileInfo fi = (FileInfo)data;
                if(fi.isDir()) {
                    // Folder titles may hold a full relative path, so only the last path segment
                    // is compared with the candidate name.
                    childNames.add(new File(childNode.getTitle()).getName());
                }
            } else if(StringUtils.isValidString(data)) {
                childNames.add((String)data);
            }
        }

        String newFolderName = StoreConst.TITLE_NEW_FOLDER;
        int index = 1;
        while (childNames.contains(newFolderName)) {
            newFolderName = StoreConst.TITLE_NEW_FOLDER + "(" + index + ")";
            index++;
        }

        // Under a folder the new path is the folder's server path joined with the new name; under
        // a partition node it is just the name, which places it at the partition's top level.
        StoreTreeNode partNode;
        String path;
        if(node.getType()==StoreTreeNode.TYPE_FILE) {
            partNode = locatePartitionNode(node);
            FileInfo fi = (FileInfo)node.getUserObject();
            path = new File(fi.getFileName(), newFolderName).getPath();
        } else {
            partNode = node;
            path = newFolderName;
        }

        // The partition node's parent is always the unit node, whose `NodeInfo` supplies the host
        // and port of the server to call.
        Integer partition = (Integer)partNode.getUserObject();
        StoreTreeNode unitNode = (StoreTreeNode)partNode.getParent();
        NodeInfo ni = (NodeInfo)unitNode.getUserObject();
        try {
            this.preventChange(true);
            PartitionUtil.mkdir(ni.getHost(), ni.getPort(), partition, path);
        } catch (Exception ex) {
            GM.showException(ex);
            return;
        } finally {
            this.preventChange(false);
            this.refreshNode(ni, node);
            this.refreshOther();
            this.showNode(node);
            StoreUtil.resetClipBoard();
        }
    }
    
    /**
     * Uploads local files chosen in a dialog into a partition or folder on the node's server,
     * returning false when the dialog is cancelled or the upload throws. A plain file target is
     * replaced by its parent folder. A partition target sends a null path, so the files go to the
     * partition's top level. Local files are passed as absolute paths.
     */
    public boolean upload(StoreTreeNode node) {
        File []files = GM.dialogSelectFiles("");
        if(files==null) return false;

        if(node.getUserObject() instanceof FileInfo) {
            FileInfo fi = (FileInfo) node.getUserObject();
            if (!fi.isDir()) {
                node = (StoreTreeNode) node.getParent();
            }
        }

        String path;
        StoreTreeNode partNode;
        if(node.getType()==StoreTreeNode.TYPE_PART) {
            path = null;
            partNode = node;
        } else {
            FileInfo fi = (FileInfo)node.getUserObject();
            path = fi.getFileName();
            partNode = locatePartitionNode(node);
        }

        StoreTreeNode unitNode = (StoreTreeNode)partNode.getParent();
        NodeInfo ni = (NodeInfo)unitNode.getUserObject();

        try {
            List<String> filePaths = new ArrayList<String>();
            for(File file : files) {
                filePaths.add(file.getAbsolutePath());
            }

            this.preventChange(true);
            // The `finally` block still runs after this `return true`, so the reload and clipboard
            // reset happen before the caller sees the result.
            PartitionUtil.upload(ni.getHost(), ni.getPort(), filePaths, (Integer)partNode.getUserObject(), path);
            return true;
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        } finally {
            this.preventChange(false);
            this.refreshNode(ni, node);
            this.refreshOther();
            this.showNode(node);
            StoreUtil.resetClipBoard();
        }
    }

    /**
     * Asks the clicked node's unit to synchronize with every other unit in the tree; `isFrom`
     * picks `syncFrom` over `syncTo`. All nodes are taken to be of the first node's type and on
     * its unit. For file nodes only the first node's partition is sent, with one path per node.
     * For partition nodes one partition number is sent per node and paths stay null. For example,
     * with units A, B and C and a node under A, `hosts` and `ports` hold B and C.
     */
    public boolean synchronizeFiles(List<StoreTreeNode> nodes, boolean isFrom) {
        if(nodes==null||nodes.isEmpty()) return false;

        StoreTreeNode firstNode = nodes.get(0);
        StoreTreeNode unitNode = locateUnitNode(firstNode);
        // Excludes the clicked node's own unit by identity, so the server is never asked to
        // synchronize with itself.
        List<NodeInfo> nodeInfos = getExistNodeInfos(unitNode);
        if(nodeInfos.isEmpty()) {
            return false;
        }

        NodeInfo ni = (NodeInfo)unitNode.getUserObject();
        int size = nodeInfos.size();
        String []hosts = new String[size];
        int []ports = new int[size];
        for(int i=0;i<size;i++) {
            NodeInfo nodeInfo = nodeInfos.get(i);
            hosts[i] = nodeInfo.getHost();
            ports[i] = nodeInfo.getPort();
        }

        List<Integer> partitions = new ArrayList<Integer>();
        List<String> paths = null;

        if(firstNode.getType() == StoreTreeNode.TYPE_FILE) {
            FileInfo fi = (FileInfo)firstNode.getUserObject();
            partitions.add(fi.getPartition());

            paths = new ArrayList<String>();
            for(StoreTreeNode node:nodes) {
                paths.add(((FileInfo)node.getUserObject()).getFileName());
            }
        } else {
            for(StoreTreeNode node:nodes) {
                partitions.add(((Integer)node.getUserObject()).intValue());
            }
        }

        try {
            this.preventChange(true);
            if(isFrom) {
                PartitionUtil.syncFrom(ni.getHost(), ni.getPort(), hosts, ports, partitions, paths);
            } else {
                PartitionUtil.syncTo(ni.getHost(), ni.getPort(), hosts, ports, partitions, paths);
            }
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        } finally {
            this.preventChange(false);
            // Other units' contents change too, so the subclass's `refreshAll` is used here
            // instead of reloading a single node; the parent is then reselected and scrolled into
            // view.
            StoreTreeNode pNode = (StoreTreeNode)firstNode.getParent();
            this.refreshAll();
            this.selectNode(pNode);
            this.showNode(pNode);
            StoreUtil.resetClipBoard();
        }

        return true;
    }

    /**
     * Synchronizing needs at least two units: one unit gives false, two or more give true. Enables
     * or disables both sync menu items.
     */
    public boolean isSynchronizedEnabled() {
        if(remoteNode.getChildCount()>1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renames one file or folder on the server. `node` must be a file node, because its user
     * object is cast to `FileInfo`. Its partition comes from the enclosing partition node and is
     * sent as a one-element list. Afterwards the parent is reloaded so the new name appears.
     */
    public boolean rename(StoreTreeNode node, String newName) {
        StoreTreeNode partNode = locatePartitionNode(node);
        FileInfo fi = (FileInfo)node.getUserObject();
        Integer partition = (Integer)partNode.getUserObject();

        List<Integer> partitions = new ArrayList<Integer>();
        partitions.add(partition);

        StoreTreeNode unitNode = (StoreTreeNode)partNode.getParent();
        NodeInfo ni = (NodeInfo)unitNode.getUserObject();
        try {
            this.preventChange(true);
            PartitionUtil.rename(ni.getHost(), ni.getPort(), partitions, fi.getFileName(), newName);
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        } finally {
            this.preventChange(false);
            this.refreshNode(ni, (StoreTreeNode)node.getParent());
            this.refreshOther();
            this.showNode(node);
            StoreUtil.resetClipBoard();
        }
        return true;
    }
    
    /**
     * Deletes every node's path on the first node's unit. Only the first node's partition is sent,
     * so all nodes are taken to lie in that one partition. Only the first node's parent is
     * reloaded afterwards.
     */
    public boolean removeFile(List<StoreTreeNode> nodes) {
        if(nodes==null||nodes.isEmpty()) return false;

        StoreTreeNode firstNode = nodes.get(0);
        FileInfo fi = (FileInfo)firstNode.getUserObject();
        StoreTreeNode unitNode = locateUnitNode(firstNode);
        NodeInfo ni = (NodeInfo)unitNode.getUserObject();

        List<Integer> partitions = new ArrayList<Integer>();
        partitions.add(fi.getPartition());

        List<String> paths = new ArrayList<String>();
        for(StoreTreeNode node:nodes) {
            paths.add(((FileInfo)node.getUserObject()).getFileName());
        }

        try {
            this.preventChange(true);
            PartitionUtil.delete(ni.getHost(), ni.getPort(), partitions, paths);
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        } finally {
            this.preventChange(false);
            StoreTreeNode pNode = (StoreTreeNode)firstNode.getParent();
            this.refreshNode(ni, pNode);
            this.refreshOther();
            this.showNode(pNode);
            StoreUtil.resetClipBoard();
        }

        return true;
    }

    /** The command that starts the unit server host:port as its own Java process (same in text and window mode). */
    public static String[] getStartCmd(String host, boolean isGraph) {
        // The arguments are built for `ProcessBuilder`, not a shell: the `java` binary under
        // `java.home`, this process's own class path, `start.home` from `GM`, the `UnitServer`
        // main class and `host`. Being separate arguments, paths with spaces need no quoting.
        return new String[] { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), "-Dstart.home=" + GM.getStartHome(), "com.brirotec.parallel.UnitServer", host };
    }

    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName.startsWith("Windows");
    }
    
    /**
     * Shuts down the server of every selected path without asking, treating each path's last
     * component as a unit node. Each node is marked off and redrawn at once, without waiting for
     * the next status poll.
     */
    public void shutDownChoice() {
        TreePath[] selected = getSelectionPaths();

        for (int i = 0; i < selected.length; i++) {
            TreePath node = selected[i];
            StoreTreeNode sub = (StoreTreeNode) node.getLastPathComponent();
            NodeInfo ni = (NodeInfo) sub.getUserObject();
            UnitClient uc = new UnitClient(ni.getHost(), ni.getPort());
            uc.shutDown();
            sub.setOn(false);
            nodeStructureChanged(sub);
        }
    }
    
    /**
     * Pastes the clipboard's nodes into `dstNode`, moving them when the clipboard holds a cut and
     * copying otherwise. Returns false when the clipboard is empty, a check fails, a name clash is
     * declined or the server call throws. A plain file target is replaced by its parent folder.
     */
    public boolean paste(StoreTreeNode dstNode) {
        StoreClipBoard clipBoard = StoreUtil.getClipBoard();
        List<StoreTreeNode> nodes = clipBoard.getCopyNodes();
        if(nodes==null||nodes.isEmpty()) return false;

        if(dstNode.getUserObject() instanceof FileInfo) {
            FileInfo fi = (FileInfo) dstNode.getUserObject();
            if (!fi.isDir()) {
                dstNode = (StoreTreeNode) dstNode.getParent();
            }
        }

        if (clipBoard.isCut()) {
            StoreTreeNode firstNode = nodes.get(0);//再检查一下数据的正确性,防止前面的工作有不到位的
            StoreTreeNode pNode = (StoreTreeNode)firstNode.getParent();
            // Moving into the folder the nodes already sit in would change nothing, so it is
            // refused. The two folders are compared with `equals` on their user objects.
            if (pNode.getUserObject().equals(dstNode.getUserObject())) {
                JOptionPane.showMessageDialog(GV.appFrame,
                        mm.getMessage("nodetree.samefile"));
                return false;
            }
            //不能粘贴到子孙节点中
            if (dstNode.getLevel() >= firstNode.getLevel()) {
                // Climbs from the target up to the level of the cut nodes. If that ancestor equals
                // any cut node, the target lies inside it and the paste is refused. For example, a
                // cut node at level 4 and a target at level 6 means climbing two parents to
                // compare the level-4 ancestor.
                StoreTreeNode tmpNode = dstNode;
                while (tmpNode.getLevel() > firstNode.getLevel()) {
                    tmpNode = (StoreTreeNode)tmpNode.getParent();
                }

                for (StoreTreeNode srcNode : nodes) {
                    if (tmpNode.getUserObject().equals(srcNode.getUserObject())) {
                        JOptionPane.showMessageDialog(GV.appFrame,
                                mm.getMessage("nodetree.pastetochild"));
                        return false;
                    }
                }
            }
        }
        
        //检查重名
        for (StoreTreeNode srcNode : nodes) {
            for (int i = 0; i < dstNode.getChildCount(); i++) {
                StoreTreeNode childNode = (StoreTreeNode)dstNode.getChildAt(i);
                // Name clashes compare only the last path segment and require the same
                // folder-or-file kind. A file and a folder with the same name do not count. Each
                // clash asks once, and any answer other than Yes aborts the whole paste.
                FileInfo srcFi = (FileInfo) srcNode.getUserObject();
                FileInfo dstFi = (FileInfo) childNode.getUserObject();
                if (new File(srcFi.getFileName()).getName().equals(new File(dstFi.getFileName()).getName()) && srcFi.isDir() == dstFi.isDir()) {
                    int option = JOptionPane.showOptionDialog(this,
                            mm.getMessage("nodetree.pastefileexists"),
                            mm.getMessage("nodetree.paste"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, null, null);
                    if (option != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
            }
        }

        StoreTreeNode unitNode = locateUnitNode(dstNode);
        NodeInfo ni = (NodeInfo)unitNode.getUserObject();
        // The source partition is taken from the first clipboard node only; every source is taken
        // to share it.
        Integer srcPart = null;
        List<String> srcPaths = new ArrayList<String>();
        for(StoreTreeNode srcNode:nodes) {
            FileInfo srcFi = (FileInfo)srcNode.getUserObject();
            if(srcPart==null) srcPart = srcFi.getPartition();
            srcPaths.add(srcFi.getFileName());
        }

        Integer dstPart;
        String dstPath;
        // A folder target gives its own partition and path; a partition target gives a null path,
        // meaning the partition's top level.
        if(dstNode.getType()==StoreTreeNode.TYPE_FILE) {
            FileInfo dstFi = (FileInfo)dstNode.getUserObject();
            dstPart = dstFi.getPartition();
            dstPath = dstFi.getFileName();
        } else {
            dstPart = (Integer)dstNode.getUserObject();
            dstPath = null;
        }

        try {
            this.preventChange(true);
            if(clipBoard.isCut()) {
                PartitionUtil.move(ni.getHost(), ni.getPort(), srcPart, srcPaths, dstPart, dstPath);
            } else {
                PartitionUtil.copy(ni.getHost(), ni.getPort(), srcPart, srcPaths, dstPart, dstPath);
            }
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        } finally {
            this.preventChange(false);        
        }

        // Unlike the other operations, the reload runs only after the server call succeeds, since
        // it sits after the `try` block. A failed paste returns above without reloading.
        this.refreshNode(ni, dstNode);
        this.showNode(dstNode);
        // After a move the source folder has lost entries, so it is reloaded too. The clipboard is
        // then cleared, not just reset, so the moved nodes cannot be pasted again.
        if(clipBoard.isCut()) {
            StoreTreeNode srcParent = (StoreTreeNode)nodes.get(0).getParent();
            this.refreshNode(ni, srcParent);
            StoreUtil.clearClipBoard();
        }
        this.refreshOther();
        
        return true;
    }
    
    /**
     * Cancels a data-store task on the active unit's host but at the supplied `port`, which may
     * differ from the unit's own port. On success the active unit's status is re-read so its task
     * list updates. The active node is expected to be a unit node.
     */
    public boolean cancelTask(Integer port, Integer taskId) {
        StoreTreeNode node = getActiveNode();
        NodeInfo ni = (NodeInfo)node.getUserObject();
        UnitClient uc = new UnitClient(ni.getHost(), port);
        try {
            uc.cancel(taskId, CanceledException.TYPE_DATASTORE);
        } catch (Exception ex) {
            GM.showException(ex);
            return false;
        }

        this.refreshUnitNode(node);
        return true;
    }

    /**
     * Returns null, not an empty array, when no unit is listed; otherwise one entry per unit in
     * tree order.
     */
    public NodeInfo[] getNodes() {
        int count = remoteNode.getChildCount();
        if(count==0) return null;

        NodeInfo[] nodes = new NodeInfo[count];
        for(int i=0;i<count;i++) {
            StoreTreeNode node = (StoreTreeNode)remoteNode.getChildAt(i);
            nodes[i] = (NodeInfo)node.getUserObject();
        }

        return nodes;
    }
    
    /**
     * Rebuilds the whole tree from `nodePartitions`. The current selection is saved first, because
     * all old nodes are dropped. A null map leaves the tree empty and returns before any model
     * event or clipboard reset. Units appear in the map's key order, and each partition's
     * top-level files are fetched eagerly here, one remote call per partition. The saved selection
     * is then found again and selected.
     */
    public synchronized void refresh(HashMap<NodeInfo, List<Integer>> nodePartitions) {
        this.storeLastNode();
        remoteNode.removeAllChildren();
        if(nodePartitions==null) return;

        Iterator<NodeInfo> nodes = nodePartitions.keySet().iterator();
        while(nodes.hasNext()) {
            NodeInfo ni = nodes.next();
            StoreTreeNode unitNode = new StoreTreeNode(ni, StoreTreeNode.TYPE_NODE);
            remoteNode.add(unitNode);

            List<Integer> parts = nodePartitions.get(ni);
            for(Integer part:parts) {
                StoreTreeNode partNode = new StoreTreeNode(part, StoreTreeNode.TYPE_PART);
                List<FileInfo> children = PartitionUtil.listChildren(ni.getHost(), ni.getPort(), part, null);
                for (FileInfo fi : children) {
                    addFileNode(partNode, fi);
                }

                unitNode.add(partNode);
            }
        }
        
        nodeStructureChanged(remoteNode);
        StoreTreeNode lastNode = locateLastNode();
        if(lastNode!=null) {
            this.selectNode(lastNode);
            this.showNode(lastNode);
        } 
        StoreUtil.resetClipBoard();
    }

    /**
     * Records which unit, node type and user object are selected. No selection or the root clears
     * the snapshot. If no enclosing unit is found, the previous snapshot is kept unchanged.
     */
    private void storeLastNode() {
        StoreTreeNode node = getActiveNode();
        if(node==null || node.isRoot()) {
            lastUnit = null;
            lastType = StoreTreeNode.TYPE_NODE;
            lastData = null;
            return;
        }

        StoreTreeNode unitNode = locateUnitNode(node);
        if(unitNode==null) return;
        
        Object uo = unitNode.getUserObject();
        if(uo instanceof NodeInfo) {
            lastUnit = (NodeInfo)unitNode.getUserObject();
            lastType = node.getType();
            lastData = node.getUserObject();
        }
    }

    /**
     * Finds the node matching the snapshot and falls back step by step. With no snapshot, or when
     * the unit is gone, it returns the root. When the partition is missing, or the file path is
     * not found in it, it returns the unit. For example, a snapshot of file `a/b` in partition 3
     * finds partition 3 and then looks up `a/b` inside it.
     */
    private StoreTreeNode locateLastNode() {
        if(lastUnit==null) {
            return remoteNode;
        }

        StoreTreeNode unitNode = locateUnitNode(remoteNode, lastUnit.getHost(), lastUnit.getPort());
        if(unitNode==null) {
            return remoteNode;
        }

        if(lastType==StoreTreeNode.TYPE_NODE) {
            return unitNode;
        }

        Integer partition;
        String path;
        if(lastType==StoreTreeNode.TYPE_PART) {
            partition = (Integer)lastData;
            path = null;
        } else {
            FileInfo fi = (FileInfo)lastData;
            partition = fi.getPartition();
            path = fi.getFileName();
        }

        int count = unitNode.getChildCount();
        for(int i=0;i<count;i++) {
            StoreTreeNode partNode = (StoreTreeNode)unitNode.getChildAt(i);
            if(partition.equals(partNode.getUserObject())) {
                if(path==null) {
                    return partNode;
                }
                StoreTreeNode node = locateFileNode(partNode, path);
                if(node!=null) {
                    return node;
                }
            }
        }

        return unitNode;
    }

    /**
     * Lists every unit except `activeNode`, compared by identity; null excludes nothing. Returns
     * null rather than an empty list when the tree has no units.
     */
    private List<NodeInfo> getExistNodeInfos(StoreTreeNode activeNode) {
        int count = remoteNode.getChildCount();
        if(count==0) return null;

        List<NodeInfo> nodes = new ArrayList<NodeInfo>();
        for(int i=0;i<count;i++) {
            StoreTreeNode node = (StoreTreeNode)remoteNode.getChildAt(i);
            if(node!=activeNode) nodes.add((NodeInfo)node.getUserObject());
        }

        return nodes;
    }

    /**
     * Re-reads the unit's status from its server and stores the returned `NodeInfo` back as the
     * node's user object.
     */
    private void refreshUnitNode(StoreTreeNode node) {
        if(node==null) return;

        NodeInfo ni = (NodeInfo)node.getUserObject();
        ni = this.getNodeInfo(ni);
        node.setUserObject(ni);
    }

    /**
     * Queries one server for its status and fills `ni` in place, then returns it. Connection flag,
     * tasks and parameters are cleared before connecting. A server that cannot be reached is
     * therefore left disconnected with no tasks or parameters instead of showing stale data. If
     * connecting succeeds but a later call throws, `connected` stays true while tasks or
     * parameters stay null. Errors are only logged, and the client is always closed when it was
     * created.
     */
    public NodeInfo getNodeInfo(NodeInfo ni) {
        if(ni==null) return null;

        UnitClient uc = null;
        try {
            uc = new UnitClient(ni.getHost(), ni.getPort());
            ni.setConnected(false);
            ni.setTasks(null);
            ni.setParams(null);
            uc.connect();
            ni.setConnected(true);
            Table taskTable = uc.getTaskList();
            if ( taskTable == null) {
                Logger.debug("taskTable is null.");
            } else {
                Logger.debug("taskTable length=" + taskTable.length() );
            }
            ni.setTasks(taskTable);
            ni.setParams(uc.getEnvParamList());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            if ( uc != null ) uc.close();
        }
        return ni;
    }

    /**
     * Clearing the loaded flag is what makes `loadSubNode` query the server again instead of
     * returning at once.
     */
    private void refreshNode(NodeInfo ni, StoreTreeNode node) {
        node.setLoaded(false);
        this.loadSubNode(node);
        this.nodeStructureChanged(node);
        StoreUtil.resetClipBoard();
    }

    /**
     * Linear search of `pNode`'s direct children for a unit with this exact host string and port;
     * returns null when none matches.
     */
    private StoreTreeNode locateUnitNode(StoreTreeNode pNode, String host, int port) {
        int count = pNode.getChildCount();
        for(int i=0;i<count;i++) {
            StoreTreeNode node = (StoreTreeNode)pNode.getChildAt(i);
            NodeInfo ni = (NodeInfo)node.getUserObject();
            if(host.equals(ni.getHost()) && port==ni.getPort()) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the nearest enclosing partition node, counting `childNode` itself. Returns null for
     * null or a unit node, and also when the walk reaches the root without meeting a partition.
     */
    private StoreTreeNode locatePartitionNode(StoreTreeNode childNode) {
        if(childNode==null||childNode.getType()==StoreTreeNode.TYPE_NODE) return null;

        while(childNode!=null) {
            if(childNode.getType()==StoreTreeNode.TYPE_PART) {
                return childNode;
            }

            childNode = (StoreTreeNode)childNode.getParent();
        }

        return childNode;
    }
    
    /**
     * Returns the nearest `TYPE_NODE` node from `childNode` upward, counting itself. The root is
     * also `TYPE_NODE`, so it is excluded by the `isRoot` check and gives null.
     */
    private StoreTreeNode locateUnitNode(StoreTreeNode childNode) {
        if(childNode==null||childNode.isRoot()) return null;

        while(childNode!=null) {
            if(childNode.getType()==StoreTreeNode.TYPE_NODE) {
                return childNode;
            }

            childNode = (StoreTreeNode)childNode.getParent();
        }

        return childNode;
    }

    public synchronized void addUnitNode(String host, int port) {
        addUnitNode(remoteNode, host, port);
    }

    /**
     * Set by status threads when any refreshed node reports a change, then read and cleared by
     * `refreshAllStatus` after it has joined every thread, which makes those writes visible to it.
     */
    private boolean nodeChanged = false;
    /**
     * Refreshes each child of `node` in parallel. It starts one thread per child, waits for all of
     * them, then fires a single structure event if any child changed. Interruptions while joining
     * are ignored. Because the method is synchronized and blocks until every thread ends, one slow
     * server delays the other synchronized methods.
     */
    private synchronized void refreshAllStatus(StoreTreeNode node) {
        int c = node.getChildCount();
        if(c==0) {
            return;
        }

        ArrayList<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < c; i++) {
            StoreTreeNode sub = (StoreTreeNode) node.getChildAt(i);
            Thread t = refreshNodeStatus(sub);
            threads.add(t);
            t.start();
        }

        for (int i = 0; i < c; i++) {
            Thread t = threads.get(i);
            try {
                t.join();
            } catch (Exception e) {
                ;
            }
        }

        if (nodeChanged) {
            this.nodeStructureChanged(node);
            nodeChanged = false;
        }
    }

    /**
     * Only builds the thread; the caller starts it. The override of `afterFinished` raises the
     * shared `nodeChanged` flag when the node reports a change.
     */
    private synchronized Thread refreshNodeStatus(StoreTreeNode node) {
        RefreshStatusThread rst = new RefreshStatusThread(node) {
            void afterFinished(StoreTreeNode node) {
                if (node.isChanged()) {
                    NodeTree.this.nodeChanged = true;
                }
            }
        };

        return rst;
    }

    /**
     * Ignores a host and port pair already present under `pNode`. A new unit's status is fetched
     * at once, a blocking network call, before the model is told about the added node.
     */
    public synchronized void addUnitNode(StoreTreeNode pNode, String host, int port) {
        StoreTreeNode node = locateUnitNode(pNode, host, port);
        if(node!=null) return; 
        
        NodeInfo ni = new NodeInfo(host, port);
        StoreTreeNode newNode = new StoreTreeNode(ni, StoreTreeNode.TYPE_NODE);
        pNode.add(newNode);
        this.refreshUnitNode(newNode);
        this.nodeStructureChanged(pNode);
    }

    /**
     * Builds the right-click menu for `node`. The root offers adding and searching for units. A
     * unit offers removal unless it is local, plus shutdown and refresh while it is on, or start
     * when it is off and local. Partition and file nodes offer new folder, upload and both sync
     * items, enabled only with two or more units. File nodes add delete, cut and copy, and paste
     * is added only when `StoreUtil.canPaste` allows it.
     */
    public JPopupMenu getPopupMenu(StoreTreeNode node) {
        JPopupMenu popMenu = new JPopupMenu();
        MenuListener menuListener = new MenuListener(node);
        if(node==remoteNode) {
            popMenu.add(StoreUtil.getMenuItem(StoreConst.NEW_NODE, menuListener));
            popMenu.add(StoreUtil.getMenuItem(StoreConst.SEARCH_NODE, menuListener));
            return popMenu;
        }

        byte type = node.getType();
        if(type==StoreTreeNode.TYPE_NODE) {
            if(!node.isLocal()) {
                popMenu.add(StoreUtil.getMenuItem(StoreConst.REMOVE_NODE, menuListener));
            }
            
            if(node.isOn()) {
                popMenu.add(StoreUtil.getMenuItem(StoreConst.SHUTDOWN, menuListener));
                popMenu.add(StoreUtil.getMenuItem(StoreConst.REFRESH, menuListener));
            } else if(node.isLocal()) {
                popMenu.add(StoreUtil.getMenuItem(StoreConst.START, menuListener));
            }

            return popMenu;
        }

        popMenu.addSeparator();
        popMenu.add(StoreUtil.getMenuItem(StoreConst.NEW_FOLDER, menuListener));
        popMenu.add(StoreUtil.getMenuItem(StoreConst.UPLOAD, menuListener));
        JMenuItem miSyncTo = StoreUtil.getMenuItem(StoreConst.SYNCHRONIZE_TO, menuListener);
        miSyncTo.setEnabled(this.isSynchronizedEnabled());
        popMenu.add(miSyncTo);
        JMenuItem miSyncFrom = StoreUtil.getMenuItem(StoreConst.SYNCHRONIZE_FROM, menuListener);
        miSyncFrom.setEnabled(this.isSynchronizedEnabled());
        popMenu.add(miSyncFrom);
        if(type==StoreTreeNode.TYPE_FILE) {
            popMenu.add(StoreUtil.getMenuItem(StoreConst.REMOVE_FILE, menuListener));
        }
        if(type==StoreTreeNode.TYPE_FILE) {
            popMenu.addSeparator();
            popMenu.add(StoreUtil.getMenuItem(StoreConst.CUT, menuListener));
            popMenu.add(StoreUtil.getMenuItem(StoreConst.COPY, menuListener));
        }

        if (StoreUtil.canPaste(node)) {
            popMenu.add(StoreUtil.getMenuItem(StoreConst.PASTE, menuListener));
        }
        return popMenu;
    }
    
    public abstract void refreshOther();

    public abstract void refreshAll();
    
    public abstract void preventChange(boolean prevent);

    public abstract void broadCast();

    /**
     * Performs the action of a menu item on the node the menu was built for.
     */
    class MenuListener implements ActionListener {
        StoreTreeNode node;
        public MenuListener(StoreTreeNode node) {
            this.node = node;
        }

        public void setStoreTreeNode(StoreTreeNode node) {
            this.node = node;
        }

        @SuppressWarnings("deprecation")
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String sAction = mi.getName();
            // The item's name is parsed as a byte and matched against the `StoreConst` action
            // codes; a name that is not a number makes `parseByte` throw `NumberFormatException`.
            switch (Byte.parseByte(sAction)) {
            case StoreConst.NEW_NODE:
                newNode();
                break;

            case StoreConst.EDIT_NODE: // 属性
                editNode(node);
                break;

            case StoreConst.REMOVE_NODE: // 刪除
                removeNode(node);
                break;
                
            case StoreConst.SHUTDOWN:
                shutDownChoice();
                break;

            // Starts a separate JVM for this unit, passing its host and port as `host:port`.
            // `inheritIO` routes the child's output to this process's console. The launch is not
            // waited for.
            case StoreConst.START:
                NodeInfo ni = (NodeInfo)node.getUserObject();
                try {
                    new ProcessBuilder(getStartCmd(ni.getHost() + ":" + ni.getPort(), true)).inheritIO().start();
                } catch (Exception ex) {
                    GM.showException(ex);
                }
                break;

            case StoreConst.NEW_FOLDER:
                newFolder(node);
                break;
                
            case StoreConst.UPLOAD:
                upload(node);
                break;

            // For a unit node every one of its children is synchronized; for any other node only
            // that node.
            case StoreConst.SYNCHRONIZE_FROM:
                List<StoreTreeNode> nodes = new ArrayList<StoreTreeNode>();
                if(node.getType()==StoreTreeNode.TYPE_NODE) {
                    for(int i=0;i<node.getChildCount();i++) {
                        nodes.add((StoreTreeNode)node.getChildAt(i));
                    }
                } else {
                    nodes.add(node);
                }
                
                synchronizeFiles(nodes, true);
                break;

            case StoreConst.SYNCHRONIZE_TO:
                nodes = new ArrayList<StoreTreeNode>();
                if(node.getType()==StoreTreeNode.TYPE_NODE) {
                    for(int i=0;i<node.getChildCount();i++) {
                        nodes.add((StoreTreeNode)node.getChildAt(i));
                    }
                } else {
                    nodes.add(node);
                }
                
                synchronizeFiles(nodes, false);
                break;

            // Both put this node on the clipboard; the boolean marks a cut (true) or a copy
            // (false), which `paste` later reads.
            case StoreConst.CUT:
                StoreUtil.copyNode(StoreTreeNode.TYPE_NODE, node, true);
                break;

            case StoreConst.COPY:
                StoreUtil.copyNode(StoreTreeNode.TYPE_NODE, node, false);
                break;

            case StoreConst.PASTE:
                paste(node);
                break;
                
            // Runs the status refresh for the children of the clicked node on the Swing event
            // thread, so the menu action blocks until every status thread has finished.
            case StoreConst.REFRESH:
                refreshAllStatus(node);
                break;    

            case StoreConst.SEARCH_NODE:
                broadCast();
                break;    
                
            case StoreConst.SHUTDOWN_ALL:
                shutDownAll(node);
                break;
            case StoreConst.REMOVE_FILE:
                // `YES_OPTION` and `OK_OPTION` share the same value, so choosing Yes continues and
                // any other answer aborts the delete.
                int option = JOptionPane.showOptionDialog
                (
                    null, mm.getMessage("filetable.querydelete"),
                    mm.getMessage("filetable.delete"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null,
                    null, null
                );
                if(option != JOptionPane.OK_OPTION) return;
                
                nodes = new ArrayList<StoreTreeNode>();
                nodes.add(node);
                removeFile(nodes);
                break;
            default:
                // An unknown action code is shown to the user as a raw message.
                JOptionPane.showMessageDialog(null, sAction);
                break;
            }
        }
    }

    /**
     * Lets the user enter a new unit's host and port; the dialog is given every existing unit. On
     * OK the unit is added under the root, its status is fetched and it is selected. Cancel
     * changes nothing.
     */
    private void newNode() {
        DialogNodeInfo dnn = new DialogNodeInfo();
        dnn.setExistNodes(getExistNodeInfos(null));
        dnn.setVisible(true);

        if (dnn.getOption() == JOptionPane.OK_OPTION) {
            String host = dnn.getHost();
            int port = dnn.getPort();

            NodeInfo ni = new NodeInfo(host, port);
            StoreTreeNode newNode = new StoreTreeNode(ni, StoreTreeNode.TYPE_NODE);
            remoteNode.add(newNode);
            refreshUnitNode(newNode);
            nodeStructureChanged(remoteNode);
            selectNode(newNode);
        }
    }
    
    /**
     * Changes the host and port of an existing unit. The node itself is left out of the dialog's
     * existing list, so keeping its current address is not treated as a clash. The `NodeInfo` is
     * changed in place, then status and contents are reloaded from the new address.
     */
    private void editNode(StoreTreeNode node) {
        DialogNodeInfo dnn = new DialogNodeInfo();
        dnn.setExistNodes(getExistNodeInfos(node));
        NodeInfo ni = (NodeInfo)node.getUserObject();
        dnn.setNodeInfo(ni.getHost(), ni.getPort());
        dnn.setVisible(true);

        if (dnn.getOption() == JOptionPane.OK_OPTION) {
            String host = dnn.getHost();
            int port = dnn.getPort();

            ni.setHost(host);
            ni.setPort(port);
            refreshUnitNode(node);
            refreshNode(ni, node);
            nodeStructureChanged(node);
        }
    }

    /**
     * Asks for confirmation, then removes a unit from the root. When `node` is not a direct child
     * of the root, nothing is removed and only its parent is reloaded. After removal the selection
     * moves to the node that now holds the same index, or to the previous one when the last unit
     * was removed. With three units, removing index 2 selects index 1, and removing index 0
     * selects the former index 1. With no units left, the root is selected.
     */
    private void removeNode(StoreTreeNode node) {
        int option = JOptionPane.showOptionDialog
        (
            null, mm.getMessage("nodetree.querydeleteunit"),
            mm.getMessage("filetable.delete"),
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null,
            null, null
        );
        if(option != JOptionPane.OK_OPTION) return;
        int index = remoteNode.getIndex(node);
        if(index<0) {
            StoreTreeNode unitNode = this.locateUnitNode(node);
            if(unitNode!=null) {
                this.refreshNode((NodeInfo)unitNode.getUserObject(), (StoreTreeNode)node.getParent());
            }
            return;
        }

        int newIndex = index;
        if(index==remoteNode.getChildCount()-1) {
            newIndex = index - 1;
        } else {
            newIndex = index;
        }

        remoteNode.remove(index);
        nodeStructureChanged(remoteNode);
        StoreTreeNode newNode;
        if(remoteNode.getChildCount()==0) {
            newNode = remoteNode;
        } else {
            newNode = (StoreTreeNode) remoteNode.getChildAt(newIndex);
        }
        selectNode(newNode);
        refreshOther();
    }

    private void shutDownNode(StoreTreeNode node) {
        int option = JOptionPane.showOptionDialog(null, mm.getMessage("nodetree.querystopunit"),
                mm.getMessage("nodetree.stop"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (option == JOptionPane.OK_OPTION) {
            NodeInfo ni = (NodeInfo) node.getUserObject();
            UnitClient uc = new UnitClient(ni.getHost(), ni.getPort());
            uc.shutDown();
            refreshOther();
            node.setOn(false);
            nodeStructureChanged(node);
        }
    }

    /**
     * After one confirmation, asks every child of `node` to shut down. Each child is marked off
     * and redrawn at once. `refreshOther` runs only when the user confirmed.
     */
    private void shutDownAll(StoreTreeNode node) {
        int option = JOptionPane.showOptionDialog(null,
                mm.getMessage("nodetree.querystopunit"),
                mm.getMessage("nodetree.stop"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (option == JOptionPane.OK_OPTION) {
            int c = node.getChildCount();
            for (int i = 0; i < c; i++) {
                StoreTreeNode sub = (StoreTreeNode) node.getChildAt(i);
                NodeInfo ni = (NodeInfo) sub.getUserObject();
                UnitClient uc = new UnitClient(ni.getHost(), ni.getPort());
                uc.shutDown();
                sub.setOn(false);
                nodeStructureChanged(sub);
            }
        } else {
            return;
        }

        this.refreshOther();
    }
}
