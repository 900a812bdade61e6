package com.garrotia.coin.server.persist;

import com.hexnova.platform.payment.service.common.AccountType;
import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.GenerationType;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

import java.sql.Timestamp;

/**
 * Maintains coin and recharge information for an account.
 */
@Entity
public class AccountRecord extends PersistentRecord
{
	
	private static final long serialVersionUID = 1L;
    /**
     * Record class handle used by colexp and newKey below.
     */
    public static final Class<AccountRecord> _R = AccountRecord.class;
    
    public static final ColumnExp<Long> ACCOUNT_ID = colexp(_R, "accountId");
    public static final ColumnExp<Long> COIN = colexp(_R, "coin");
    public static final ColumnExp<byte[]> VIP_LEVEL_BITS = colexp(_R, "vipLevelBits");
    public static final ColumnExp<Long> TOTAL_RECHARGE = colexp(_R, "totalRecharge");
    /**
     * Maps the rechargeHonor column.
     */
    public static final ColumnExp<Long> RECHARGE_HONOR = colexp(_R, "rechargeHonor");
    
    public static final ColumnExp<AccountType> ACCOUNT_TYPE = colexp(_R, "accountType");
    
    public static final ColumnExp<Timestamp> CREATE_TIME = colexp(_R, "createTime");

    public static final ColumnExp<Timestamp> UPDATE_TIME = colexp(_R, "updateTime");
    
    public static final ColumnExp<Long> MONTH_RECHARGE = colexp(_R, "monthRecharge");
    
    public static final ColumnExp<Timestamp> RECHARGE_TIME = colexp(_R, "rechargeTime");
    // AUTO-GENERATED: FIELDS START
    public static final int SCHEMA_VERSION = 9;
    // AUTO-GENERATED: FIELDS END

    static {
        // accountId is the primary key, and getKey builds keys on it.
        registerKeyFields(ACCOUNT_ID);
    }

    public static Key<AccountRecord> getKey (long accountId)
    {
        return newKey(_R, accountId);
    }

    /**
     * No-argument constructor used by Depot when it builds records from rows.
     */
    public AccountRecord()
    {
        super();
    }
    

    /**
     * Creates an account record with the supplied values.
     */
    public AccountRecord (long coin,  long totalRecharge, AccountType accountType, 
    		Timestamp updateTime, long monthRecharge, Timestamp rechargeTime)
    {
        // accountId is left at 0 so the identity column assigns it. createTime is left to the
        // column default. rechargeHonor, rewardHonor and honor start at 0, and vipLevelBits stays
        // null.
        this.coin = coin;
        this.totalRecharge = totalRecharge;
        this.accountType = accountType;
        this.updateTime = updateTime;
        this.monthRecharge = monthRecharge;
        this.rechargeTime = rechargeTime;
       
    }

    /** The account id associated with this coin count. */
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY, initialValue=10001) public long accountId;

    /** The number of coins held by this account. */
    @Column public long coin;
    
    /** The total amount of recharged in this account . */
    @Column public long totalRecharge;
    
    /** The number of recharge points held by this account. */
    @Column public long rechargeHonor;
    
    /** the number reward honor  */
    @Column public long rewardHonor;
    
    /** the number honor */
    @Column public long honor;

    /**
     * New records are USER accounts unless the type is set.
     */
    @Column public AccountType accountType = AccountType.USER;
    
    /** vip level bits：对应位上的值 0表示未领取，非0表示已领取 */
    @Column(nullable=true) public byte[] vipLevelBits;
    
    /** Date and time this account record was created. */
    @Column(defaultValue="CURRENT_TIMESTAMP") public Timestamp createTime;

    /** Date and time of last update. */
    @Column(defaultValue="CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP") public Timestamp updateTime;
    
  //上月充值金额
  	@Column public long monthRecharge;
  	
  	//充值时间
  	@Column(nullable = true)
  	public Timestamp rechargeTime;
}
