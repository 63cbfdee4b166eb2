/*
 * Shares one fixed-size thread pool across the app, sized by ApplicationConfig.THERAD_POOL_COUNT
 * and created lazily on the first execute. All methods synchronize on the class, so creation,
 * submission and shutdown never interleave. After shutdown the field is null, and the next execute
 * builds a fresh pool.
 */
package com.quarivio.utility;

import cn.ixmera.czbs.config.ApplicationConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolUtil {

	private static ExecutorService pool;
	
	public static synchronized void execute(Runnable runnable){
		if(pool == null){
			pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);
		}
		// The Future is dropped, so an exception thrown by the task stays inside it and is not
		// reported.
		pool.submit(runnable);
	}
	
	public static synchronized <T> Future<T> execute(Runnable runnable, T result){
		if(pool == null){
			pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);
		}
		return pool.submit(runnable, result);
	}
	
	public static synchronized <V> Future<V> execute(Callable<V> callable){
		if(pool == null){
			pool = Executors.newFixedThreadPool(ApplicationConfig.THERAD_POOL_COUNT);
		}
		return pool.submit(callable);
	}
	
	public static synchronized void shutdown(){
		if(pool != null){
			// Already submitted tasks still finish, but no new ones are accepted.
			pool.shutdown();
			pool = null;
		}
	}
}
