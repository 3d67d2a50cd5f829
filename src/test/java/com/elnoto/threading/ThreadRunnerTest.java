/*
 * Checks that ThreadRunner routes each work item to exactly one TimedFuture callback: onSuccess
 * with the result, onFailure with the ExecutionException, or onTimeout with the item. The
 * anonymous worker picks its outcome from the item text, and the callbacks record each ending in a
 * concurrent map keyed by item.
 */
package com.elnoto.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadRunnerTest {

	@Test
	void eachItemEndsInSuccessFailureOrTimeout() {
		Map<String, String> endings = new ConcurrentHashMap<>();
		ThreadRunner<String> runner = new ThreadRunner<String>() {
			@Override
			protected WorkerThread<String> getWorkerThread() {
				return new WorkerThread<String>() {
					@Override
					public String call() throws Exception {
						if(workObj.equals("fails")) {
							throw new IllegalStateException(workObj);
						}
						if(workObj.equals("hangs")) {
							Thread.sleep(60000);
						}
						return workObj;
					}
				};
			}

			@Override
			protected TimedFuture<String> getTimedFuture(WorkerThread<String> thread) {
				return new TimedFuture<String>(thread) {
					@Override
					protected void onSuccess(String result) {
						endings.put(result, "success");
					}

					@Override
					protected void onTimeout(InterruptedException e, String workObj) {
						endings.put(workObj, "timeout");
					}

					@Override
					protected void onFailure(ExecutionException e, String workObj) {
						endings.put(workObj, "failure " + e.getCause().getMessage());
					}
				};
			}
		};
		// Two threads handle four items, and "hangs" sleeps 60 s, far past the 500 ms limit, so it
		// must end as a timeout while the others still finish.
		runner.setPoolSize(2);
		runner.setThreadTimeout(500, TimeUnit.MILLISECONDS);
		runner.execute(List.of("hangs", "fails", "returns", "returns too"));
		// onSuccess keys by the returned value, which here equals the item, so all four keys match
		// the inputs.
		assertEquals(Map.of("hangs", "timeout", "fails", "failure fails", "returns", "success", "returns too", "success"), endings);
	}
}
