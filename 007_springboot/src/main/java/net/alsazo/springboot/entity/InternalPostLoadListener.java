/*
 * Post-load listener that only calls BeanUtil.nothing; InternalHelper.registerListeners does not
 * register it.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;

public class InternalPostLoadListener implements PostLoadEventListener {

	@Override
	public void onPostLoad(PostLoadEvent event) {
		BeanUtil.nothing();
	}
	
}
