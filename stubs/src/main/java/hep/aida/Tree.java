// Stand-in for the AIDA tree implementation: in-memory folders holding plots by name.
package hep.aida;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class Tree implements ITree {

    static final List<ITree> ALL = new CopyOnWriteArrayList<>();

    /** A folder maps names to sub-folders (Map) or plots (IBaseHistogram). */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private List<String> cwd = new ArrayList<>();

    static Tree make() {
        Tree t = new Tree();
        ALL.add(t);
        return t;
    }

    public synchronized void mkdir(String path) {
        List<String> parts = resolve(path);
        if (parts.isEmpty()) {
            return;
        }
        Map<String, Object> parent = parentOf(parts, path);
        Object old = parent.get(last(parts));
        if (old instanceof IBaseHistogram) {
            throw new IllegalArgumentException("Not a folder: " + path);
        }
        if (old == null) {
            parent.put(last(parts), new LinkedHashMap<String, Object>());
        }
    }

    public synchronized void cd(String path) {
        List<String> parts = resolve(path);
        if (folder(parts) == null) {
            throw new IllegalArgumentException("No such folder: " + path);
        }
        cwd = parts;
    }

    public synchronized void rmdir(String path) {
        List<String> parts = resolve(path);
        Map<String, Object> parent = parts.isEmpty() ? null : folder(parts.subList(0, parts.size() - 1));
        if (parent == null || !(parent.get(last(parts)) instanceof Map)) {
            throw new IllegalArgumentException("No such folder: " + path);
        }
        parent.remove(last(parts));
        if (folder(cwd) == null) {
            cwd = new ArrayList<>();
        }
    }

    /**
     * An unknown path or a folder gives null in this stub, unlike AIDA, whose find throws
     * IllegalArgumentException.
     */
    public synchronized IBaseHistogram find(String path) {
        List<String> parts = resolve(path);
        Map<String, Object> parent = parts.isEmpty() ? null : folder(parts.subList(0, parts.size() - 1));
        Object o = parent == null ? null : parent.get(last(parts));
        return o instanceof IBaseHistogram ? (IBaseHistogram) o : null;
    }

    /**
     * Lists every plot in the whole tree by its full path from the root and leaves folders out,
     * unlike AIDA, whose listObjectNames lists only the current folder by default and includes
     * folders, each ending in "/".
     */
    public synchronized List<String> listObjectNames() {
        List<String> names = new ArrayList<>();
        walk(root, "/", names);
        return names;
    }

    /** Puts a plot in the folder its name gives (the current folder when the name has no "/"). */
    synchronized <H extends IBaseHistogram> H add(String name, H plot) {
        List<String> parts = resolve(name);
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("No object name in: " + name);
        }
        Map<String, Object> parent = parentOf(parts, name);
        if (parent.get(last(parts)) instanceof Map) {
            throw new IllegalArgumentException("A folder has this name: " + name);
        }
        parent.put(last(parts), plot);
        return plot;
    }

    /** Last part of a path, i.e. an object's own name. */
    static String baseName(String path) {
        String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return s.substring(s.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    private static void walk(Map<String, Object> folder, String prefix, List<String> names) {
        for (Map.Entry<String, Object> e : folder.entrySet()) {
            if (e.getValue() instanceof Map) {
                walk((Map<String, Object>) e.getValue(), prefix + e.getKey() + "/", names);
            } else {
                names.add(prefix + e.getKey());
            }
        }
    }

    /** Absolute list of folder names for a path; handles "", ".", ".." and trailing "/". */
    private List<String> resolve(String path) {
        List<String> parts = path.startsWith("/") ? new ArrayList<>() : new ArrayList<>(cwd);
        for (String p : path.split("/")) {
            if (p.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!p.isEmpty() && !p.equals(".")) {
                parts.add(p);
            }
        }
        return parts;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> folder(List<String> parts) {
        Map<String, Object> f = root;
        for (String p : parts) {
            Object o = f.get(p);
            if (!(o instanceof Map)) {
                return null;
            }
            f = (Map<String, Object>) o;
        }
        return f;
    }

    private Map<String, Object> parentOf(List<String> parts, String path) {
        Map<String, Object> parent = folder(parts.subList(0, parts.size() - 1));
        if (parent == null) {
            throw new IllegalArgumentException("Parent folder does not exist: " + path);
        }
        return parent;
    }

    private static String last(List<String> parts) {
        return parts.get(parts.size() - 1);
    }
}
