/*
 * Turns a JSON request body into a CrudRequest for a CrudHandler. getRequest checks that the
 * handler supplies a CrudResource and an EntityTrxManager, picks a transaction manager, and looks
 * up the CrudProperties for "name". It then runs a fixed sequence of private parsers, each reading
 * one or two top-level keys and setting fields on the request. The request's CrudProperties object
 * is shared state: the replica, join and stack parsers switch it to native mode, and the load and
 * stack parsers check its flags first. Keys that are absent or of the wrong JSON type are skipped.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
final class CrudHelper1 {

    private CrudHelper1() {}

    /**
     * Each Assert.notNull failure throws IllegalArgumentException with the given message, so no
     * request is built from incomplete input.
     */
    static CrudRequest getRequest(final CrudHandler handler, final byte[] data) {
        Assert.notNull(handler, "CrudHandler is required");
        
        CrudResource resource = handler.getCrudResource();
        Assert.notNull(resource, "CrudResource is required");
        
        EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
        Assert.notNull(entityTrxManager, "EntityTrxManager is required");
        
        JsonNode root = CrudHelper0.readValue(data);
        
        String manager = CrudHelper0.getStringValue(root, "manager", "");
        TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
        // An empty or missing "manager" keeps the default manager, while a named manager must
        // exist or the call fails.
        if (!manager.isEmpty()) {
            trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
            Assert.notNull(trxManagerInfo, "Manager not found, name: " + manager);
        }
        
        String name = CrudHelper0.getStringValue(root, "name", "");
        // Properties are looked up under the resolved manager's name, so a request without
        // "manager" uses the default manager's name. A missing "name" is passed on as an empty
        // string.
        CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
        Assert.notNull(properties, "CrudProperties not found, name: " + name);
        EntityInfo entityInfo = properties.getEntityInfo();
        Assert.notNull(entityInfo, "EntityInfo not found, name: " + name);
        
        CrudRequest request = CrudRequest.of(properties);
        request.setManager(trxManagerInfo.getName());
        request.setName(name);
        
        // Order matters here: replica, joins and stacks may set useNative on the shared
        // properties, and loads and stacks read flags from those same properties.
        replica(request, root);
        ids(request, root, entityInfo);
        map(request, root);
        page(request, root);
        filters(request, root);
        orders(request, root);
        fields(request, root);
        excludes(request, root);
        loads(request, root);
        values(request, root);
        joins(request, root, entityInfo, resource);
        stacks(request, root, entityInfo, resource);
        
        return request;
    }
    
    /**
     * Integer.valueOf throws NumberFormatException on non-numeric text. For example, "2" sets
     * replica 2 and enables native mode, while "0" or "-1" changes nothing.
     */
    private static void replica(final CrudRequest request, final JsonNode root) {
        String sreplica = CrudHelper0.getStringValue(root, "replica", "").trim();
    	if (!sreplica.isEmpty()) {
    		Integer replica = Integer.valueOf(sreplica);
    		if (replica.intValue() > 0) {
    			request.setReplica(replica);
        		request.getProperties().setUseNative(Boolean.TRUE);
    		}
    	}
    }
    
    /**
     * A single "id" takes precedence over "ids", and each entry is converted through the entity's
     * id rules. An empty "ids" array yields an empty id list rather than none.
     */
    private static void ids(final CrudRequest request, final JsonNode root, final EntityInfo entityInfo) {
        JsonNode jid = CrudHelper0.getNodeValue(root, "id");
        if (jid != null) {
        	Object id = CrudHelperId.idFromNode(entityInfo, jid);
        	request.setIds(new ArrayList<>());
        	request.getIds().add(id);
        } else {
            JsonNode jids = CrudHelper0.getNodeValue(root, "ids");
            if (jids != null && jids.isArray()) {
                request.setIds(new ArrayList<>());
                for (JsonNode item : jids) {
                	Object id = CrudHelperId.idFromNode(entityInfo, item);
                	request.getIds().add(id);
                }
            }
        }
    }
    
    /**
     * A CrudMap is always set, even when "map" is absent, and it defaults to flat.
     */
    private static void map(final CrudRequest request, final JsonNode root) {
        CrudMap cfgmap = new CrudMap(); 
        cfgmap.setFlat(Boolean.TRUE);
        JsonNode map = CrudHelper0.getNodeValue(root, "map");
        if (map != null && map.isObject()) {
            // After trimming and lowercasing, only "0" or "false" turn flat off. For example, "
            // FALSE" gives false, while "no" or "1" keep it true.
            String flat = CrudHelper0.getStringValue(map, "flat", "").trim().toLowerCase();
            ObjectHelper.runIf(!flat.isEmpty(), () -> {
                cfgmap.setFlat(!"0".equals(flat) && !"false".equals(flat));
            });
            String key = CrudHelper0.getStringValue(map, "key", "");
            // A non-empty "key" wins, and "keys" is read only when "key" is missing or empty.
            // Array items are added as text.
            ObjectHelper.runOrElse(!key.isEmpty(), () -> {
                cfgmap.addKey(key);
            }, () -> {
                JsonNode  keys = CrudHelper0.getNodeValue(map, "keys");
                ObjectHelper.runIf(keys != null && keys.isArray(), () -> {
                    for (JsonNode jkey : keys) {
                        cfgmap.addKey(jkey.asText());
                    }
                });
            });
        }
        request.setMap(cfgmap);
    }
    
    /**
     * A "page" object overrides "start" and "limit", which are read only when it is absent or not
     * an object.
     */
    private static void page(final CrudRequest request, final JsonNode root) {
        JsonNode page = CrudHelper0.getNodeValue(root, "page");
        if (page != null && page.isObject()) {
            request.setPage(CrudHelperNode.nodeToObject(page, Page.class));
        } else {
            String start = CrudHelper0.getStringValue(root, "start", "").trim();
            if (!start.isEmpty()) {
                // Non-numeric text throws NumberFormatException, and "start" and "limit" are each
                // optional on their own.
                request.setStart(Integer.valueOf(start));
            }
            String limit = CrudHelper0.getStringValue(root, "limit", "").trim();
            if (!limit.isEmpty()) {
                request.setLimit(Integer.valueOf(limit));
            }
        }
    }
    
    /**
     * Filters, orders, fields and excludes are applied only when given as arrays, so a scalar
     * value is silently ignored.
     */
    private static void filters(final CrudRequest request, final JsonNode root) {
        JsonNode filters = CrudHelper0.getNodeValue(root, "filters");
        if (filters != null && filters.isArray()) {
            request.setFilters(CrudHelperNode.nodeToFilter(filters));
        }
    }
    
    private static void orders(final CrudRequest request, final JsonNode root) {
        JsonNode orders = CrudHelper0.getNodeValue(root, "orders");
        if (orders != null && orders.isArray()) {
            request.setOrders(CrudHelperNode.nodeToStringSet(orders));
        }
    }
    
    private static void fields(final CrudRequest request, final JsonNode root) {
        JsonNode fields = CrudHelper0.getNodeValue(root, "fields");
        if (fields != null && fields.isArray()) {
            request.setFields(CrudHelperNode.nodeToStringSet(fields));
        }
    }
    
    private static void excludes(final CrudRequest request, final JsonNode root) {
        JsonNode excludes = CrudHelper0.getNodeValue(root, "excludes");
        if (excludes != null && excludes.isArray()) {
            request.setExcludes(CrudHelperNode.nodeToStringSet(excludes));
        }
    }
    
    private static void loads(final CrudRequest request, final JsonNode root) {
        // Loads are skipped only when enableLoad is explicitly FALSE, and a null setting counts as
        // enabled.
        if (!Boolean.FALSE.equals(request.getProperties().getEnableLoad())) {
            JsonNode loads = CrudHelper0.getNodeValue(root, "loads");
            if (loads != null && loads.isArray()) {
                request.setLoads(CrudHelperNode.nodeToStringSet(loads));
            }
        }
    }
    
    private static void values(final CrudRequest request, final JsonNode root) {
        // A single "value" object wins, and a "value" that is not an object falls through to the
        // "values" array.
        JsonNode jval = CrudHelper0.getNodeValue(root, "value");
        if (jval != null && jval.isObject()) {
            request.setValues(new ArrayList<>());
            request.getValues().add(CrudHelperNode.nodeToValue(jval));
        } else {
            JsonNode jval2 = CrudHelper0.getNodeValue(root, "values");
            if (jval2 != null && jval2.isArray()) {
                request.setValues(new ArrayList<>());
                for (JsonNode item : jval2) {
                    request.getValues().add(CrudHelperNode.nodeToValue(item));
                }
            }
        }
    }
    
    /**
     * Each array entry becomes a Join resolved against the resource and the root entity.
     */
    private static void joins(final CrudRequest request, final JsonNode root, final EntityInfo entityInfo, final CrudResource resource) {
        JsonNode jjoins = CrudHelper0.getNodeValue(root, "joins");
        if (jjoins != null && jjoins.isArray()) {
            request.setJoins(new ArrayList<>());
            for (JsonNode item : jjoins) {
            	Join join = CrudHelper0.getJoin(resource, entityInfo, item);
            	request.getJoins().add(join);
            	// Any join with a positive replica enables native mode. Nothing here turns native
            	// mode back off once set.
            	if (join.getReplica() != null && join.getReplica().intValue() > 0) {
            		request.getProperties().setUseNative(Boolean.TRUE);
            	}
            }
        }
    }
    
    private static void stacks(final CrudRequest request, final JsonNode root, final EntityInfo entityInfo, final CrudResource resource) {
        // As with loads, stacks are parsed unless enableStack is explicitly FALSE, and any stack
        // with a positive replica also switches the shared properties to native mode.
        if (!Boolean.FALSE.equals(request.getProperties().getEnableStack())) {
            JsonNode jstacks = CrudHelper0.getNodeValue(root, "stacks");
            if (jstacks != null && jstacks.isArray()) {
                request.setStacks(new ArrayList<>());
                for (JsonNode item : jstacks) {
                	Stack stack = CrudHelper0.getStack(resource, entityInfo, item);
                	request.getStacks().add(stack);
                	if (stack.getReplica() != null && stack.getReplica().intValue() > 0) {
                		request.getProperties().setUseNative(Boolean.TRUE);
                	}
                }
            }
        }
    }

}
