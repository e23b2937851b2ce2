/*
 * Pre-load listener that only calls BeanUtil.nothing; InternalHelper.registerListeners does not
 * register it.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;

public class InternalPreLoadListener implements PreLoadEventListener {

	@Override
	public void onPreLoad(PreLoadEvent event) {
		BeanUtil.nothing();
	}

}
