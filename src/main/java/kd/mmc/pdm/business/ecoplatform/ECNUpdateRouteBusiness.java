/*
 * Applies the change routes (pdm_ecoroute) of an audited route-change ECN bill to the production
 * routes (pdm_route), with the steps of ECNUpdateBomBusiness on the processentry rows.
 */
package kd.mmc.pdm.business.ecoplatform;

/**
 * 变更单审核更新工艺路线
 */
public class ECNUpdateRouteBusiness extends ECNUpdateBomBusiness {

    private static final ECNUpdateRouteBusiness INSTANCE = new ECNUpdateRouteBusiness();

    private ECNUpdateRouteBusiness() {
        super(new String[]{"pdm_ecoroute", "pdm_route", "ecorouteid", "pentryroute", "routeid", "pentrynewrtversion", "routeversion"},
                new String[]{"number", "createorg", "materialid"},
                new String[][]{{"processentry", "entrymode", "routeentryid", "acttime", "validdate", "invaliddate"}},
                new String[][]{{"oprno", "oprname", "validdate", "invaliddate"}});
    }

    public static ECNUpdateRouteBusiness getInstance() {
        return INSTANCE;
    }
}
