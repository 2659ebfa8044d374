/*
 * Runs requests on one thread pool per request category, built in the constructor and keyed by
 * category id. addRequest submits to the category's pool and keeps the returned Future under the
 * request id, which the cancel and remove methods look up and drop. Those methods synchronize on
 * the instance.
 */
package com.cytavex.tools.requests.threads;

import com.cytavex.hss.HSSLog;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestExecutorService {
	
	private RequestCategoryHandler categoryHandler = null;
	private HashMap<Integer, Future<?>> futures = new HashMap<Integer, Future<?>>();
	private HashMap<Integer, ThreadPoolExecutor> executors = new HashMap<Integer, ThreadPoolExecutor>();
	
	public RequestExecutorService(RequestCategoryHandler categoryHandler) {
		this.categoryHandler = categoryHandler;
		createExecutors();
	}
	
	private void createExecutors() {
		for(RequestCategory category: categoryHandler.getCategories()) {
			LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
			
			// Core and maximum sizes are equal and the queue is unbounded, so extra requests wait
			// instead of adding threads; idle threads exit after 10 seconds.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(category.getThreadNumber(), category.getThreadNumber(), 10, TimeUnit.SECONDS, queue,
				new NamedThreadFactory(category.getName()));
			executor.allowCoreThreadTimeOut(true);
			// Threads are prestarted only for a positive id with at least one thread.
			if(category.getId() > 0 && category.getThreadNumber() > 0)
				executor.prestartAllCoreThreads();
			executors.put(category.getId(), executor);
		}
	}
	
	public synchronized void addRequest(Request request) {
		// Ids stay in futures after completion until removeRequest or a cancel drops them, so
		// resubmitting an id before then is logged and ignored.
		if(futures.containsKey(request.getId())) {
			HSSLog.e("RequestExecutorService", "#### ERROR #### request already added to executor");
			return;
		}
		Future<?> future = executors.get(request.getCategory().getId()).submit(request);
		futures.put(request.getId(), future);
	}
	
	public synchronized boolean cancelRequest(int requestId, boolean mayInterruptIfRunning) {
		if(!futures.containsKey(requestId))
			return false;
		Future<?> future = futures.get(requestId);
		if(future == null)
			return false;
		if(future.isDone()) {
			futures.remove(requestId);
			return false;
		}
		boolean cancelled = future.cancel(mayInterruptIfRunning);
		// A failed cancel keeps the entry.
		if(cancelled)
			futures.remove(requestId);
		return cancelled;
	}
	
	public synchronized void removeRequest(int requestId) {
		futures.remove(requestId);
	}
	
	public synchronized boolean cancelAllRequests(boolean mayInterruptIfRunning) {
		boolean ok = true;
		for(Future<?> future: futures.values()) {
			if(future == null)
				continue;
			// Future.cancel returns false for finished tasks, so a completed but unremoved future
			// makes the result false; the map is cleared anyway.
			if(!future.cancel(mayInterruptIfRunning))
				ok = false;
		}
		futures.clear();
		return ok;
	}
	
	public synchronized void shutdown() {
		for(ThreadPoolExecutor executor: executors.values())
			executor.shutdown();
	}
	
	final class NamedThreadFactory implements ThreadFactory {
		/**
		 * The counter is per factory, so each category's threads are numbered from 1.
		 */
		private final AtomicInteger threadCounter = new AtomicInteger(1);
		private String namePrefix = null;
		
		public NamedThreadFactory(String name) {
			namePrefix = "Thread for "+name+" #";
		}
		
		@Override
		public final Thread newThread(Runnable r) {
			HSSLog.d("RequestExecutorService", "creating thread");
			return new Thread(r, namePrefix + threadCounter.getAndIncrement());
		}
	}
}
