/*
 * Checks the purchase-group isolation filter on the sctm_scpo list. With the isolation flag on,
 * the expected rows are PO-1, whose CGZ group contains the user, and PO-2, whose operator belongs
 * to that user. The constructor builds the parameter, users, groups and bills before each test,
 * because JUnit creates a fresh instance per test method.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 列表取数前的按采购组授权共享过滤（ScPoListPlugin.setFilter）
 */
public class ScPoListFilterTest {

    private final ScPoFixture data = new ScPoFixture();
    private final DynamicObject param;

    public ScPoListFilterTest() {
        DynamicObject app = ScPoFixture.create("bos_devportal_bizapp", "id", "sctm");
        ScPoFixture.save("bos_entityobject", "number", "sctm_scpo", "bizappid", app);
        // Isolation is stored per app and org; the record is kept in a field so the second test
        // can clear the flag and save it again.
        param = ScPoFixture.save("bos_appparameter", "appid", "sctm", "org", data.org, "foperatorgroupisolate", true);
        // The user saved with id 1 is the one whose groups and operator the expected listing
        // follows.
        DynamicObject me = ScPoFixture.save("bos_user", "id", 1L, "number", "me");
        DynamicObject other = ScPoFixture.save("bos_user", "number", "other");
        DynamicObject myGroup = group("CGZ", me);
        DynamicObject salesGroup = group("XSZ", me);
        DynamicObject otherGroup = group("CGZ", other);
        DynamicObject myOperator = ScPoFixture.save("bd_operator", "operatorid", me);
        save("PO-1", "operatorgroup", myGroup);
        // PO-2 sits in the other user's group, but its operator points at this user, and that
        // alone keeps it in the first test's listing.
        save("PO-2", "operatorgroup", otherGroup, "operator", myOperator);
        save("PO-3", "operatorgroup", otherGroup);
        // PO-4 is in a group that contains this user but has type XSZ, and the first test expects
        // it hidden.
        save("PO-4", "operatorgroup", salesGroup);
    }

    private static DynamicObject group(String type, DynamicObject user) {
        DynamicObject group = ScPoFixture.create("bd_operatorgroup", "operatorgrouptype", type);
        ScPoFixture.set(group.getDynamicObjectCollection("entryentity").addNew(), "operator", user);
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group;
    }

    private void save(String no, Object... values) {
        SaveServiceHelper.save(new DynamicObject[]{ScPoFixture.set(data.bill(no, 1), values)});
    }

    private static List<String> listed() {
        // Bill numbers are sorted so the assertions do not depend on row order.
        return ListView.open("sctm_scpo").rows().stream().map(bill -> bill.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    public void isolationListsOnlyMyPurchaseGroupsAndMyOperatorsBills() {
        assertEquals(Arrays.asList("PO-1", "PO-2"), listed());
    }

    @Test
    public void withoutIsolationNoBillIsHidden() {
        ScPoFixture.set(param, "foperatorgroupisolate", false);
        SaveServiceHelper.save(new DynamicObject[]{param});
        assertEquals(Arrays.asList("PO-1", "PO-2", "PO-3", "PO-4"), listed());
    }
}
