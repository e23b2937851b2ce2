package net.alsazo.springboot.task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Interface untuk task handler.
 */
public interface TaskHandler {

	/**
	 * Menjalankan task secara paralel dan secara blocking.<br/>
	 * Dapat memberikan timeout (milidetik) saat proses pengambilan result task.<br/>
	 * Handle timeout:
	 * <ul>
	 * <li>task tidak akan berhenti</li>
	 * <li>akan menimpa result task</li>
	 * </ul>
	 * @param tasks map 
	 * @param timeout batas maksimum waktu untuk menunggu hasil task
	 * @return map of results
	 */
	<T> Map<String, TaskResult<T>> submit(Map<String, Callable<T>> tasks, Long timeout);
	
	/**
	 * Menjalankan task secara paralel dan secara blocking.<br/>
	 * @param tasks map
	 * @return map of results
	 */
	<T> Map<String, TaskResult<T>> submit(Map<String, Callable<T>> tasks);
	
	/**
	 * Menjalankan task secara paralel dan secara blocking.<br/>
	 * Dapat memberikan timeout (milidetik) saat proses pengambilan result task.
	 * @param tasks task list
	 * @param timeout batas maksimum waktu untuk menunggu hasil task
	 * @return list of results
	 */
	<T> List<TaskResult<T>> submit(List<Callable<T>> tasks, Long timeout);
	
	/**
	 * Menjalankan task secara paralel dan secara blocking.<br/>
	 * @param tasks task list
	 * @return list of results
	 */
	<T> List<TaskResult<T>> submit(List<Callable<T>> tasks);
	
	/**
	 * Menjalankan task secara paralel dan secara asynchronous.<br/>
	 * @param tasks task list
	 */
	void execute(Collection<Runnable> tasks);
	
	/**
	 * Menjalankan task secara paralel dan secara asynchronous.<br/>
	 * @param task runnable
	 */
	void execute(Runnable task);
	
}
