/*
 * Indexes every PlatformTransactionManager bean of a Spring context as a TrxManagerInfo, keyed
 * both by bean name and by manager instance, and keeps the one chosen as default. The maps are
 * filled only when the Callable returned by reconfigureBean is run, which also makes
 * isBeanConfigured report true. Each lookup first calls BeanUtil.checkBeanConfigure on this object
 * before reading the maps.
 */
package net.alsazo.springboot.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.util.BeanUtil;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

public class EntityTrxManagerImpl implements EntityTrxManager, BeanUtil.BeanConfigure<EntityTrxManager> {

    private boolean reconfigured = false;
    private Map<String, TrxManagerInfo> trxManagerInfoNames = new HashMap<>();
    private Map<PlatformTransactionManager, TrxManagerInfo> trxManagerInfoManagers = new HashMap<>();
    private TrxManagerInfo defaultTrxManagerInfo;
    
    @Override
    public Callable<EntityTrxManager> reconfigureBean(Collection<Object> arguments) {
        final EntityTrxManagerImpl self = this;
        return new Callable<EntityTrxManager>() {
            @Override
            public EntityTrxManager call() throws Exception {
                ApplicationContext applicationContext = (ApplicationContext) arguments.iterator().next();
                trxManagerInfoNames.clear();
                trxManagerInfoManagers.clear();
                Map<String, PlatformTransactionManager> mapContextTrxManager = applicationContext.getBeansOfType(PlatformTransactionManager.class);
                for (Map.Entry<String, PlatformTransactionManager> entry : mapContextTrxManager.entrySet()) {
                    TrxManagerInfo trxManagerInfo =  new TrxManagerInfo(entry.getKey(), entry.getValue());
                    trxManagerInfoNames.put(entry.getKey(), trxManagerInfo);
                    trxManagerInfoManagers.put(entry.getValue(), trxManagerInfo);
                }
                // Several managers with none primary leave no default.
                PlatformTransactionManager defaultTransactionManager = applicationContext.getBeanProvider(PlatformTransactionManager.class).getIfUnique();
                // getIfUnique returns null when there is no single candidate, and looking up null
                // in the HashMap then leaves the default null.
                defaultTrxManagerInfo = trxManagerInfoManagers.get(defaultTransactionManager);
                reconfigured = true;
                return self;
            }
        };
    }
    
    @Override
    public boolean isBeanConfigured() {
        return reconfigured;
    }

    @Override
    public TrxManagerInfo getTrxManagerInfo(String name) {
        BeanUtil.checkBeanConfigure(this);
        return trxManagerInfoNames.get(name);
    }

    @Override
    public TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager) {
        BeanUtil.checkBeanConfigure(this);
        return trxManagerInfoManagers.get(transactionManager);
    }

    @Override
    public TrxManagerInfo getDefaultTrxManagerInfo() {
        BeanUtil.checkBeanConfigure(this);
        return defaultTrxManagerInfo;
    }

    @Override
    public Collection<TrxManagerInfo> getTrxManagerInfos() {
        BeanUtil.checkBeanConfigure(this);
        // Returns the live values view of the manager-keyed map, so a later reconfiguration shows
        // through it.
        return trxManagerInfoManagers.values();
    }
    
}
