package y2

class CurveState

object CurveStates {
    val current: ThreadLocal<CurveState> = ThreadLocal.withInitial { CurveState() }
}
