package com.torneren.tdp.provisioner.core.compile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The compiler's two graph algorithms.
 *
 * <p>Deterministic by construction: iterative rather than recursive (a deep chain must not exhaust the
 * stack), and ordered — every neighbour set is walked in comparator order, so the same graph yields the
 * same components in the same order on every run.
 */
public final class Graphs {

    private Graphs() {
    }

    /**
     * Strongly connected components — Tarjan. Edge {@code A -> B} puts {@code A} before {@code B}.
     * A component with more than one node is a cycle; a single-node component is one only if the node
     * has an edge to itself.
     */
    static <T> List<List<T>> components(Set<T> nodes, Map<T, Set<T>> edges, Comparator<T> order) {
        Map<T, Integer> index = new HashMap<>();
        Map<T, Integer> low = new HashMap<>();
        Deque<T> stack = new ArrayDeque<>();
        Set<T> onStack = new HashSet<>();
        List<List<T>> result = new ArrayList<>();
        // An array, so the helper can advance the shared index counter.
        int[] counter = {0};

        // Roots are tried in comparator order so component numbering is the same on every run.
        for (T n : nodes.stream().sorted(order).toList()) {
            if (!index.containsKey(n)) {
                strong(n, edges, order, index, low, stack, onStack, result, counter);
            }
        }
        return result;
    }

    /** Iterative Tarjan: each frame is a node and its not-yet-visited successors. */
    private static <T> void strong(T v, Map<T, Set<T>> edges, Comparator<T> order,
                                   Map<T, Integer> index, Map<T, Integer> low, Deque<T> stack,
                                   Set<T> onStack, List<List<T>> result, int[] counter) {
        // Each frame is {node, iterator over its successors}; a null iterator marks a node not yet
        // entered.
        Deque<Object[]> work = new ArrayDeque<>();
        work.push(new Object[]{v, null});
        while (!work.isEmpty()) {
            Object[] frame = work.peek();
            @SuppressWarnings("unchecked")
            T node = (T) frame[0];
            @SuppressWarnings("unchecked")
            Iterator<T> it = (Iterator<T>) frame[1];
            // First visit: give the node its index and low link, and put it on the Tarjan stack.
            if (it == null) {
                index.put(node, counter[0]);
                low.put(node, counter[0]);
                counter[0]++;
                stack.push(node);
                onStack.add(node);
                // Successors are sorted for determinism. A successor outside nodes is still
                // visited and lands in a component.
                it = edges.getOrDefault(node, Set.of()).stream().sorted(order).toList().iterator();
                frame[1] = it;
            }
            boolean descended = false;
            while (it.hasNext()) {
                T w = it.next();
                // Unvisited successor: descend, and resume this iterator once that frame finishes.
                if (!index.containsKey(w)) {
                    work.push(new Object[]{w, null});
                    descended = true;
                    break;
                }
                // A successor still on the stack belongs to the current component; pull low down
                // to its index.
                if (onStack.contains(w)) {
                    low.put(node, Math.min(low.get(node), index.get(w)));
                }
            }
            // All successors done: pop the frame and pass its low link up to the parent frame.
            if (!descended) {
                work.pop();
                if (!work.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    T parent = (T) work.peek()[0];
                    low.put(parent, Math.min(low.get(parent), low.get(node)));
                }
                // low equal to index makes this node the root of a component; everything above it
                // on the stack belongs to it.
                if (low.get(node).equals(index.get(node))) {
                    List<T> component = new ArrayList<>();
                    T w;
                    do {
                        w = stack.pop();
                        onStack.remove(w);
                        component.add(w);
                    } while (!w.equals(node));
                    // Members are sorted so getFirst is the smallest node, which orderedComponents
                    // relies on.
                    component.sort(order);
                    result.add(component);
                }
            }
        }
    }

    /**
     * Components in an order consistent with {@code edges}: an edge {@code A -> B} puts the component
     * of {@code A} before that of {@code B}. Kahn over the condensation — the graph of components
     * itself, which is acyclic — with ties broken by each component's smallest node, so the order
     * depends only on the graph.
     */
    public static <T> List<List<T>> orderedComponents(Set<T> nodes, Map<T, Set<T>> edges,
                                                      Comparator<T> order) {
        List<List<T>> components = components(nodes, edges, order);
        // Maps each node to its component index.
        Map<T, Integer> componentOf = new HashMap<>();
        for (int i = 0; i < components.size(); i++) {
            for (T n : components.get(i)) {
                componentOf.put(n, i);
            }
        }
        // component-level edges and in-degrees
        Map<Integer, Set<Integer>> next = new HashMap<>();
        int[] incoming = new int[components.size()];
        for (var e : edges.entrySet()) {
            Integer a = componentOf.get(e.getKey());
            // Edges from a node that is in no component are ignored.
            if (a == null) {
                continue;
            }
            for (T t : e.getValue()) {
                Integer b = componentOf.get(t);
                // Edges inside one component are dropped, which keeps the condensation acyclic.
                if (b == null || a.equals(b)) {
                    continue;
                }
                // The set holds each component edge once, so parallel node edges add only one to
                // the in-degree.
                if (next.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b)) {
                    incoming[b]++;
                }
            }
        }
        // ready components, smallest node first
        Comparator<Integer> byFirst = Comparator.comparing(i -> components.get(i).getFirst(), order);
        // Among ready components, the one with the smallest first node goes first.
        PriorityQueue<Integer> ready = new PriorityQueue<>(byFirst);
        for (int i = 0; i < components.size(); i++) {
            if (incoming[i] == 0) {
                ready.add(i);
            }
        }
        List<List<T>> out = new ArrayList<>();
        while (!ready.isEmpty()) {
            int c = ready.poll();
            out.add(components.get(c));
            for (int n : next.getOrDefault(c, Set.of())) {
                // A component becomes ready only when its last incoming edge is counted down, so
                // each is emitted once.
                if (--incoming[n] == 0) {
                    ready.add(n);
                }
            }
        }
        return out;
    }
}
