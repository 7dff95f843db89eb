package com.altatix.observability.chat

import com.altatix.client.observability.SpanView
import app.observe.TraceFormat

/**
 * A trace's spans reassembled into a tree: how long each span was busy on its own
 * ([SpanNode.selfTime]), which chain of spans decides when the trace ends ([SpanNode.isCritical]),
 * how large each subtree is, and a text rendering ([render]) of the whole trace or of a single
 * branch.
 *
 * - Branches past the line budget are collapsed, each with the read_trace call that opens it.
 * - Three or more siblings with the same service, operation and kind fold into one line, with
 *   their total plus the slowest one.
 */
class TraceTree(spans: List<SpanView>) {
  class SpanNode(val span: SpanView) {
    val startNs: Long = span.startNs.toLong()
    val endNs: Long = maxOf(startNs, span.endNs.toLong()) // clamp the odd span that reports a negative length

    val children: MutableList<SpanNode> = mutableListOf()
    var parent: SpanNode? = null // the parent span, or null for a root

    var selfTime = 0L
    var subtreeSize = 1

    /** On the critical path: the chain from the first root down whose spans decide when the
     * trace ends. */
    var isCritical = false

    val durationNs: Long get() = endNs - startNs
    val label: String get() = "${span.service} · ${span.operation}"
    val isError: Boolean get() = span.status == "ERROR"
  }

  /**
   * If two spans share an id, the later one replaces the earlier.
   */
  val spansById: Map<String, SpanNode> = spans.associate { it.spanId to SpanNode(it) }

  /** The trace's own window: the earliest start and the latest end among its spans. */
  val startNs: Long = spansById.values.minOfOrNull { it.startNs } ?: 0L
  /**
   * An empty trace gets a 0..0 window.
   */
  val endNs: Long = spansById.values.maxOfOrNull { it.endNs } ?: 0L

  /** Top-level spans, ordered by start, longest first, then span id. Orphans (a parent id that
   * never shows up) become roots rather than vanishing from the rendering. */
  val roots: List<SpanNode>

  // Sort keys for ordering spans.
  private fun startKey(node: SpanNode) = node.startNs
  private fun spanIdKey(node: SpanNode) = node.span.spanId
  private fun startOrder(node: SpanNode) = node.startNs
  private fun longestFirstKey(node: SpanNode) = -node.durationNs // negated so longer spans sort first
  private fun spanIdSortKey(node: SpanNode) = node.span.spanId
  private fun parentOf(node: SpanNode) = node.parent
  private fun parentOfNode(node: SpanNode) = node.parent
  private fun labelOf(node: SpanNode) = node.label
  private fun nameOf(node: SpanNode) = node.label

  init {
    for (node in spansById.values) {
      val parentId = node.span.parentSpanId ?: continue
      val parent = spansById[parentId] ?: continue // orphan: shown as a root rather than dropped
      if (parent === node) continue // self-parent: treated as a root
      node.parent = parent
      parent.children += node
    }

    val byStart = compareBy<SpanNode>(::startKey, ::spanIdKey)
    // Sorting on span id as a tiebreak keeps equal start times in a stable order.
    for (node in spansById.values) node.children.sortWith(byStart)

    // Collect everything reachable from a root. Spans caught in a parent-id cycle are reachable
    // from none.
    val inTree = HashSet<SpanNode>()
    val found = ArrayList<SpanNode>()
    spansById.values
        .filter { it.parent == null }
        .sortedWith(byStart)
        .forEach {
          found += it
          collectSubtree(inTree, it)
        }
    // A cycle has no root, so cut it at its earliest span and make that span a root.
    for (node in spansById.values.sortedWith(byStart)) {
      if (node !in inTree) {
        // Detaching the cut span from its old parent's children is what breaks the loop; without
        // it flattenNodes would keep walking round the cycle.
        node.parent?.children?.remove(node)
        node.parent = null
        found += node
        collectSubtree(inTree, node)
      }
    }
    // Roots with the same start put the longest first, then order by span id.
    roots = found.sortedWith(compareBy<SpanNode>(::startOrder, ::longestFirstKey, ::spanIdSortKey))

    // Everything derived from the tree in one pass, children before their parents.
    for (node in flattenNodes()) {
      node.subtreeSize = 1 + node.children.sumOf { it.subtreeSize }
      // For example, a parent 0..100 with children 10..40, 30..60 and 80..120 is covered for 50 +
      // 20 = 70, which leaves 30 of self time.
      node.selfTime = node.durationNs - childCoverage(node)
    }
    val sortedRoots = roots
    val rootSpan = sortedRoots.firstOrNull() // empty trace has no spans to mark
    // Only the first root's chain is marked, so other roots and cut cycles are never critical.
    if (rootSpan != null) markCriticalPath(rootSpan)
  }

  private fun collectSubtree(into: MutableSet<SpanNode>, root: SpanNode) {
    // Iterative, so deep traces cost no stack.
    val pending = ArrayDeque<SpanNode>().apply { add(root) }
    while (pending.isNotEmpty()) {
      val node = pending.removeLast()
      // A span is never collected twice, even if reached along more than one path.
      if (!into.add(node)) continue // already collected
      node.children.forEach { pending.addLast(it) }
    }
  }

  /**
   * Children before their parents, the order the tallies in [init] work in. Iterative, so deep
   * trees cost no stack.
   */
  private fun flattenNodes(): List<SpanNode> {
    val all = ArrayList<SpanNode>(spansById.size)
    val todo = ArrayDeque(roots)
    while (todo.isNotEmpty()) {
      val node = todo.removeLast()
      all.add(node)
      node.children.forEach { todo.addLast(it) }
    }
    // Preorder puts parents before children, and reversing it gives the children-first order.
    return all.asReversed()
  }

  /** How much of a span the children under it cover, so that self time comes out right whether
   * they run one after another, overlap, or spill past the parent at either end. Clamped to the
   * parent, so nothing a child does outside of it counts against the parent's own work. */
  private fun childCoverage(node: SpanNode): Long {
    var covered = 0L
    var lo = Long.MIN_VALUE
    var hi = Long.MIN_VALUE
    // The sweep only merges correctly when children come in start order.
    for (child in node.children.sortedBy { it.startNs }) {
      val from = child.startNs.coerceIn(node.startNs, node.endNs)
      val to = child.endNs.coerceIn(node.startNs, node.endNs)
      // A child starting exactly where the current run ends is merged into that run rather than
      // starting a new one.
      if (from > hi) {
        covered += hi - lo
        lo = from
        hi = to
      } else if (to > hi) {
        hi = to
      }
    }
    // With no children, coverage stays 0.
    if (lo != Long.MIN_VALUE) covered += hi - lo
    return covered
  }

  /**
   * Marks the critical path under a span: starting from the child that ends last, each child
   * that ends before the previously taken one started joins the path, and so on down.
   */
  private fun markCriticalPath(root: SpanNode) {
    val pending = ArrayDeque<SpanNode>().apply { add(root) }
    while (pending.isNotEmpty()) {
      val node = pending.removeLast()
      node.isCritical = true
      var cursor = node.endNs // a child joins the path only if it ends by this point
      // Latest-ending children first, their ends clamped to the parent's.
      for (child in node.children.sortedByDescending { minOf(it.endNs, node.endNs) }) {
        // Ends are clamped to the parent and the cursor only moves earlier. For example, with a
        // parent 0..100 and children A 60..100, B 20..70 and C 10..50: A joins (cursor 60), B is
        // skipped because it ends at 70, past the cursor, and C joins (cursor 10).
        if (minOf(child.endNs, node.endNs) <= cursor) {
          pending.addLast(child)
          cursor = child.startNs
        }
      }
    }
  }

  /** An entry of the rendered tree: a folded run, a lone span, or a note line. */
  sealed interface TreeItem { val start: Long; val weight: Long; val critical: Boolean }
  data class Single(val node: SpanNode) : TreeItem {
    override val start: Long get() = node.startNs
    override val weight: Long get() = node.durationNs
    override val critical: Boolean get() = node.isCritical
  }

  /** A run of three or more same-shaped children, shown as a single summary line. */
  data class Fold(val nodes: List<SpanNode>) : TreeItem {
    override val start: Long get() = nodes.minOf { it.startNs }
    override val weight: Long get() = nodes.sumOf { it.durationNs }
    override val critical: Boolean get() = nodes.any { it.isCritical }
  }

  /** A ready-made line of text, printed as it is. */
  private data class Line(val text: String) : TreeItem {
    override val start: Long get() = 0L
    override val weight: Long get() = 0L
    override val critical: Boolean get() = false
  }

  fun groupChildren(node: SpanNode): List<TreeItem> = groupByOperation(node.children)

  /**
   * groupBy keeps the order of first appearance, and each Fold sorts by its earliest member.
   */
  private fun groupByOperation(nodes: List<SpanNode>): List<TreeItem> =
    nodes.groupBy { Triple(it.span.service, it.span.operation, it.span.kind) }
      .flatMap { (_, group) -> if (group.size >= FOLD_AT) listOf<TreeItem>(Fold(group)) else group.map { Single(it) } }
      .sortedBy { it.start }

  /**
   * The tree as text, chronologically, within a line budget. Spans on the critical path always
   * open; other branches open only while fewer than [budget] lines have been written, and each
   * one left closed carries its size and the read_trace call that opens it. An open span shows
   * its heaviest children a page at a time; the first page also keeps every critical child.
   *
   * [spanId] renders one branch on its own; [page] pages through the children of that branch,
   * or of a root when no span is given.
   */
  fun render(spanId: String? = null, page: Int = 1, budget: Int = LINE_BUDGET): String {
    // An unknown span id is rejected rather than producing an empty rendering.
    val focus = spanId?.let {
      spansById[it] ?: throw IllegalArgumentException("There is no span $it in this trace.")
    }
    val out = ArrayList<String>()
    focus?.let { node ->
      val path = generateSequence(node.parent) { parentOf(it) }.toList().asReversed().joinToString(" › ") { labelOf(it) }
      out += "Subtree of span ${node.span.spanId}${if (path.isEmpty()) " (a root)" else " under $path"}:"
    }
    val stack = ArrayDeque<Pair<TreeItem, Int>>()
    val scope = focus?.let { listOf<TreeItem>(Single(it)) } ?: roots.map(::Single)
    // Roots are pushed in reverse so that the first root pops first.
    scope.asReversed().forEach { stack.addLast(it to 0) }
    while (stack.isNotEmpty()) {
      val (item, depth) = stack.removeLast()
      val indent = "  ".repeat(depth)
      when (item) {
        is Fold -> out.add(indent + describeFold(item))
        is Single -> {
          val node = item.node
          // out.size counts every line written so far, including the header and notes. Critical
          // spans open regardless, so the output can run past the budget.
          val openable = node.children.isNotEmpty() && (node.isCritical || out.size < budget)
          val hidden = if (node.children.isEmpty() || openable) ""
          else " · ${node.subtreeSize - 1} spans below: read_trace span=${node.span.spanId}"
          out.add("$indent${describeNode(node)}$hidden")
          if (openable) {
            val items = groupChildren(node)
            // Only the branch being read is paged: the focused span, or a root when there is none.
            val pageNo = if (node !== focus && (focus != null || node.parent != null)) 1 else page.coerceAtLeast(1)
            val ranked = items.sortedByDescending { it.weight }
            var shown = ranked.drop((pageNo - 1) * PAGE_SIZE).take(PAGE_SIZE)
            // Critical children beyond this page are added to page one. distinct matters because
            // Single and Fold compare by their nodes, so a critical item already on the page is
            // not listed twice.
            if (pageNo == 1) shown = (shown + items.filter { it.critical }).distinct()
            val shownSet = shown.toSet()
            // Only items from this page onward count as remaining. Earlier pages are not
            // summarised again, and critical items already pulled onto page one are left out.
            val rest = ranked.drop((pageNo - 1) * PAGE_SIZE).filter { it !in shownSet }
            val notes = ArrayList<String>()
            if (pageNo > 1) notes += "$indent  (children page $pageNo, ranked by duration)"
            if (rest.isNotEmpty()) {
              // rest holds only Fold or Single, because groupChildren never yields a Line.
              val restSpans = rest.sumOf { if (it is Fold) it.nodes.sumOf { n -> n.subtreeSize } else (it as Single).node.subtreeSize }
              notes += "$indent  … ${rest.size} more children ($restSpans spans), each at most " +
                "${TraceFormat.formatDuration(rest.maxOf { it.weight })}: read_trace span=${node.span.spanId} page=${pageNo + 1}"
            }
            // Notes are pushed before the shown children, so they print after them, in their
            // original order.
            notes.asReversed().forEach { stack.addLast(Line(it) to depth + 1) }
            shown.sortedBy { it.start }.asReversed().forEach { stack.addLast(it to depth + 1) }
          }
        }
        is Line -> out.add(item.text)
      }
    }
    return out.joinToString("\n")
  }

  private fun describeNode(node: SpanNode): String = buildString {
    append(if (node.isCritical) "* " else "- ")
    append(node.label).append(" [").append(node.span.kind).append(']')
    if (node.isError) append(" ERROR")
    append(" +").append(TraceFormat.formatDuration(node.startNs - startNs))
    append(' ').append(TraceFormat.formatDuration(node.durationNs))
    if (node.children.isNotEmpty()) append(" (self ").append(TraceFormat.formatDuration(node.selfTime)).append(')')
    append(" #").append(node.span.spanId)
    // This note appears on any root that still carries a parent id. That covers orphans and also
    // self-parented or cycle-cut spans.
    if (node.parent == null && node.span.parentSpanId != null) append(" (parent ${node.span.parentSpanId} not observed)")
  }

  /**
   * A fold line: how long the calls took together, the longest single one, their summed self
   * time, how much they overlapped, how many failed, the slowest span and how many spans sit
   * under them.
   */
  private fun describeFold(fold: Fold): String = buildString {
    // A fold always has at least FOLD_AT members, so first and maxBy cannot fail.
    val group = fold.nodes.first()
    val weight = fold.weight
    val heaviest = fold.nodes.maxBy { it.durationNs }
    val union = unionDuration(fold.nodes)
    append(if (fold.critical) "* × " else "- × ").append(fold.nodes.size).append(' ')
      .append(group.label).append(" [").append(group.span.kind).append(']')
    append(" from +").append(TraceFormat.formatDuration(fold.start - startNs))
    append(": ").append(TraceFormat.formatDuration(weight))
    append(" total, max ").append(TraceFormat.formatDuration(heaviest.durationNs))
    append(", self ").append(TraceFormat.formatDuration(fold.nodes.sumOf { it.selfTime }))
    append(when {
      // Integer cross-multiplication avoids division. If the union is at least 90% of the summed
      // durations, the calls count as sequential. At or below 50% they count as overlapping. For
      // example, three 10 ms calls have a union of 30 ms when back to back and 10 ms when fully
      // concurrent.
      union * 10 >= weight * 9 -> ", one after another"
      union * 2 <= weight -> ", overlapping"
      else -> ", partly overlapping"
    })
    val errors = fold.nodes.count { it.isError }
    if (errors > 0) append(", ").append(errors).append(" ERROR")
    append(" · slowest #").append(heaviest.span.spanId)
    val descendants = fold.nodes.sumOf { it.subtreeSize - 1 }
    if (descendants > 0) append(" · ").append(descendants).append(" spans below them")
  }

  private fun unionDuration(nodes: List<SpanNode>): Long {
    var total = 0L
    var lo = Long.MIN_VALUE
    var hi = Long.MIN_VALUE
    for (node in nodes.sortedBy { it.startNs }) {
      if (node.startNs > hi) {
        // The first interval has nothing before it to add.
        if (lo != Long.MIN_VALUE) total += hi - lo
        lo = node.startNs
        hi = node.endNs
      } else if (node.endNs > hi) {
        hi = node.endNs
      }
    }
    if (lo != Long.MIN_VALUE) total += hi - lo
    return total
  }

  /** The spans with the most self time, heaviest first. */
  fun topBySelfTime(limit: Int): List<SpanNode> =
    spansById.values.sortedByDescending { it.selfTime }.take(limit)

  /** The spans on the critical path, in start order. */
  fun criticalNodes(): List<SpanNode> =
    spansById.values.filter { it.isCritical }.sortedBy { it.startNs }

  /** Self time by service, heaviest first. */
  fun totalSelfTimeByService(): List<Pair<String, Long>> =
    spansById.values.groupBy { it.span.service }
      .map { (service, nodes) -> service to nodes.sumOf { it.selfTime } }
      .sortedByDescending { it.second }

  /**
   * The enclosing chain of a span: its service and operation at each level, root first.
   */
  fun describePath(node: SpanNode): String =
    generateSequence(node) { parentOfNode(it) }.toList().asReversed().joinToString(" › ") { nameOf(it) }

  companion object {
    private const val FOLD_AT = 3
    private const val LINE_BUDGET = 100
    private const val PAGE_SIZE = 30
  }
}
