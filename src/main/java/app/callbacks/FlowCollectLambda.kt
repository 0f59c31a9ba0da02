/*
 * Runs a producer as a coroutine inside a StateProducerScope built from the shared state holder
 * and the coroutine context of the calling scope. invoke makes a fresh copy through create, which
 * stores the scope in receiver, then starts it with a success Unit. label records the resume
 * point: 0 means the first run, and 1 means the producer suspended and has now resumed. On resume,
 * any failure from the producer is rethrown through getOrThrow. The two kind branches carry out
 * the same steps.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.callbacks

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * The arity passed to SuspendLambda is 2, matching the scope and continuation parameters.
 */
class FlowCollectLambda(
    val producer: Function2<StateProducerScope, Continuation<Unit>, Any?>,
    val state: MutableValueHolder,
    completion: Continuation<Any?>?,
    val kind: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var label = 0

    var receiver: Any? = null

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(
            p1,
            p2
        ) as FlowCollectLambda).invokeSuspend(Result.success(Unit))
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Any nonzero kind becomes 1, so every copy made through create has a kind of 0 or 1.
        val lambda = FlowCollectLambda(producer, state, completion as Continuation<Any?>, if (kind == 0) 0 else 1)
        lambda.receiver = value
        return lambda
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val coroutineScope = receiver as CoroutineScope
                        // label is set before the producer is called, so a resume after suspension
                        // takes branch 1 and does not run the producer again.
                        label = 1
                        if (producer.invoke(StateProducerScope(state, coroutineScope.coroutineContext), this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    // A success result is dropped and the branch returns Unit; a failure is thrown
                    // to the completion.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
        // Every kind other than 0 runs this copy of the state machine.
        when (label) {
            0 -> {
                result.getOrThrow()
                val coroutineScope2 = receiver as CoroutineScope
                label = 1
                if (producer.invoke(StateProducerScope(state, coroutineScope2.coroutineContext), this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
